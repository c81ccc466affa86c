package ru.quarono.app.net

/** Non-2xx answer from the API; [body] is the server's error text (may be empty). */
class ApiException(val status: Int, val body: String) : Exception("HTTP $status: $body")
