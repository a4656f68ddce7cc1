package channels

/**
 * Thrown when a picked file is not what the request asked for, such as a PDF pick that is not a PDF.
 */
class InvalidMediaFileException(message: String) : Exception(message)
