/*
 * A two-value mode enum whose constant names @Keep protects from code shrinking.
 */
package com.brinovio.canblu.view.pages.menu

import androidx.annotation.Keep

@Keep
enum class PageMenuMode {
    COMPACT,
    FULL
}
