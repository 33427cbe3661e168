/*
 * Holds an Int error resource id; as a data class, equality compares that id.
 */
package app.bluetooth.messages

data class ErrorMessage(val errorMessageRes: Int) : Message()
