/*
 * Error for a non-2xx status; the message keeps only the first 200 characters of the body.
 */
package app.selsalor

class ApiException(val code: Int, body: String) : Exception("HTTP $code: ${body.take(200)}")
