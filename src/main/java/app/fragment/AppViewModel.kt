/*
 * Empty open ViewModel base that other view models can extend.
 */
package app.fragment

import androidx.lifecycle.ViewModel

open class AppViewModel : ViewModel() {
}
