/*
 * Action that does nothing, set where an item must have no effect.
 */
package app.menu.listeners

object EmptyAction: Function0<Unit> {

    override fun invoke() {
    }

}
