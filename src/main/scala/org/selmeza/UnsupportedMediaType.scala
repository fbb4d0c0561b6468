/*
 * Exception marking an unsupported media type, carrying no message.
 */
package org.selmeza

class UnsupportedMediaType() extends Exception
