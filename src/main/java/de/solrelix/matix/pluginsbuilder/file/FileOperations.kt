package de.solrelix.matix.pluginsbuilder.file

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.util.Scanner

/**
 * Reads the contents of a text file.
 * @param inputStream InputStream Contents of the text file
 */
fun getFileContents(inputStream: InputStream): String {
    // Every line, the last one included, gets the platform line separator, so "a\nb" becomes "a",
    // separator, "b", separator.
    var fileContents = ""
    val scanner: Scanner = Scanner(inputStream)

    while (scanner.hasNextLine()) {
        fileContents += scanner.nextLine() + System.getProperty("line.separator")
    }

    // Closing the scanner also closes the given stream.
    scanner.close()
    return fileContents
}

/**
 * Writes a String to a File.

 * @param filePath File The file to write to.
 * @param fileContents String The contents for the file.
 * @throws IOException
 */
@Throws(IOException::class)
fun setFileContents(filePath: File, fileContents: String): Unit {
    // Missing parent folders are created first.
    if (!filePath.exists()) {
        filePath.parentFile.mkdirs()
        filePath.createNewFile()
    }

    // FileWriter replaces any existing contents and uses the platform default charset.
    val fileWriter: FileWriter = FileWriter(filePath)
    fileWriter.write(fileContents)
    fileWriter.close()
}
