/*
 * Stand-in for androidx.databinding's runtime (not served): inflates a layout and creates its
 * binding class, named from the layout as the data-binding compiler names it
 * (fragment_main -> <package>.databinding.FragmentMainBinding).
 */
package androidx.databinding

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class ViewDataBinding(val root: View)

object DataBindingUtil {
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        return bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), layoutId)
    }

    fun <T : ViewDataBinding> inflate(
        inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean
    ): T = bind(inflater.inflate(layoutId, parent, attachToParent), layoutId)

    @Suppress("UNCHECKED_CAST")
    private fun <T : ViewDataBinding> bind(root: View, layoutId: Int): T {
        val resources = root.resources
        val name = resources.getResourceEntryName(layoutId).split('_')
            .joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        val bindingClass = Class.forName(resources.getResourcePackageName(layoutId) + ".databinding." + name + "Binding")
        return bindingClass.getConstructor(View::class.java).newInstance(root) as T
    }
}
