// Stand-in for the Matix API: the type that a Matix plugin implements and names in
// META-INF/services; the real Matix host loads it.
package de.solrelix.clarinet.module;

public interface Module {
}
