// Stand-in for UltimateBarX's Operator (what UltimateBarX.with(..) hands back).
package com.zackratos.ultimatebarx.ultimatebarx.operator

interface Operator {
    fun transparent(): Operator
    fun light(light: Boolean): Operator
    fun colorRes(colorRes: Int): Operator
    fun applyStatusBar()
    fun applyNavigationBar()
}
