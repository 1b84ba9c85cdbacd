/*
 * A LinearLayout that inflates card_alert_top into itself and exposes its alertText and
 * alertButton views, so callers set the text and the click handling directly. All three
 * constructors repeat the same inflate-then-look-up sequence.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.calbenex.nowhere.browserforchildren.R

class AlertCardLayout : LinearLayout {
    lateinit var alertText: TextView
    lateinit var alertButton: Button

    constructor(ctx: Context) : super(ctx) {
        // Inflating with this as root attaches the views as children, which must happen before
        // findViewById can find them.
        LinearLayout.inflate(context, R.layout.card_alert_top, this)
        alertText = findViewById(R.id.alertText)
        alertButton = findViewById(R.id.alertButton)
    }

    constructor(ctx: Context, attributeSet: AttributeSet) : super(ctx, attributeSet) {
        LinearLayout.inflate(context, R.layout.card_alert_top, this)
        alertText = findViewById(R.id.alertText)
        alertButton = findViewById(R.id.alertButton)
    }

    constructor(ctx: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(ctx, attributeSet, defStyleAttr) {
        LinearLayout.inflate(context, R.layout.card_alert_top, this)
        alertText = findViewById(R.id.alertText)
        alertButton = findViewById(R.id.alertButton)
    }
}
