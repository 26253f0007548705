/* The style of one system bar: transparent, its icons by the dark mode that detectDarkMode reads. */
package unnamed

class BarStyle(@JvmField val detectDarkMode: ThemeSelector)
