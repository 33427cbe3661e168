/*
 * A message subtype with no fields, unlike the resource-id messages.
 */
package app.bluetooth.messages

class EmptyMessage : Message()
