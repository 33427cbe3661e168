/*
 * Sealed root of the state actions, so a when over its subclasses can be checked for
 * exhaustiveness.
 */
package app.bluetooth.action

sealed class StateAction
