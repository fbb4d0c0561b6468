package org.selmeza

import java.io.{ByteArrayInputStream, InputStream}
import org.apache.commons.fileupload.FileItemStream

/**
 * Wraps a file uploaded through multipart form data.
 *
 * @constructor create a new file upload with a name and an input stream.
 * @param name the files name as it was in the form data.
 * @param inputStream the files contents
 */
class FileUpload(val name: String, val inputStream: InputStream)

/**
 * Implementation of [[org.selmeza.FileUpload]] for servlets
 *
 * @param stream The [[org.apache.commons.fileupload.FileItemStream]] representing the [[org.selmeza.FileUpload]],
 *               read whole here, since the upload's iterator closes it when it moves on
 */
case class ServletFileUpload(stream: FileItemStream) extends FileUpload(stream.getName, new ByteArrayInputStream(stream.openStream().readAllBytes()))
