package org.calbenex.nowhere.browserforchildren.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

// this class should solve the problem with nested ListView inside a ScrollView
public class ListViewInsideScrollView extends ListView {

    public ListViewInsideScrollView(Context context) {
        super(context);
    }

    public ListViewInsideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewInsideScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * ListView given an unbounded height shows only one row, so it is measured here against a
     * large AT_MOST limit instead.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // measure with a very large height so all items are laid out
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 4, View.MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 4 is 134217727, which fits in the 30 size bits of a MeasureSpec;
        // the top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
