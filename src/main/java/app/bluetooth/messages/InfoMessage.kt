/*
 * Holds an Int info resource id; as a data class, equality compares that id.
 */
package app.bluetooth.messages

data class InfoMessage(val infoMessageRes: Int) : Message()
