/*
 * A toolbar-style view that inflates its own layout, reads the title and back and logo visibility
 * from XML attributes, and lets callers change them later. Back-icon clicks go through a stored
 * callback that does nothing until onBackPressed sets one. Every view lookup is null-safe, so a
 * missing id just skips that step.
 */
package `in`.raltevik.payment.sdk.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import `in`.raltevik.payment.sdk.R

class ActionBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Defaults to a no-op so clicks before registration do nothing.
     */
    private var backCallback: () -> Unit = {}

    init {
        inflate(context, R.layout.view_action_bar, this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)

        val title = typedArray.getString(R.styleable.ActionBar_title)
        val showBack = typedArray.getBoolean(R.styleable.ActionBar_showBack, false)
        val showLogo = typedArray.getBoolean(R.styleable.ActionBar_showLogo, false)

        // Values are copied into locals first because the typed array must not be read after
        // recycling.
        typedArray.recycle()

        findViewById<ImageView?>(R.id.action_bar_back)?.visibility =
            if (showBack) VISIBLE else GONE

        // The lambda reads backCallback at click time, so a later onBackPressed still takes
        // effect.
        findViewById<ImageView?>(R.id.action_bar_back)?.setOnClickListener {
            backCallback()
        }

        findViewById<TextView?>(R.id.action_bar_title)?.text = title

        findViewById<ImageView?>(R.id.action_bar_logo)?.visibility =
            if (showLogo) VISIBLE else GONE
    }

    /**
     * Replaces any earlier callback; only one is kept.
     */
    fun onBackPressed(callback: () -> Unit) {
        this.backCallback = callback
    }

    fun setTitle(title: String?) {
        findViewById<TextView?>(R.id.action_bar_title)?.text = title
    }

    fun setTitle(@StringRes title: Int) {
        findViewById<TextView?>(R.id.action_bar_title)?.text = context.getText(title)
    }

    fun showBack(showBack: Boolean) {
        findViewById<ImageView?>(R.id.action_bar_back)?.visibility =
            if (showBack) VISIBLE else GONE
    }

    fun title(title: String) {
        findViewById<TextView?>(R.id.action_bar_title)?.text = title
    }

    fun showLogo(showLogo: Boolean) {
        findViewById<ImageView?>(R.id.action_bar_logo)?.visibility =
            if (showLogo) VISIBLE else GONE
    }

}
