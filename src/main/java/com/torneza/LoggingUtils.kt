package com.torneza

/**
 * Extension callable on any non-null receiver with a message; its body is empty.
 */
fun Any.logMessage(message: String) {
}
