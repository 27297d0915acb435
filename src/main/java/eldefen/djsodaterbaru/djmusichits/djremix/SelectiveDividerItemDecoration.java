/*
 * Reserves space for a divider drawable in a linear RecyclerView, and draws it, ahead of items
 * whose view holder implements Selectable and returns true. Holders without that interface follow
 * defaultSelected, which starts false. getItemOffsets makes the gap: the divider size plus
 * basePadding before such items, with edgePadding added before the first content item and after
 * the last. onDraw then paints the divider into that gap, flush against the child's leading edge.
 * Both methods use the same orientation and the same shouldDrawDivider test, so the reserved gaps
 * and the drawn dividers line up.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    public interface Selectable
    {
        boolean isSelectable();
    }

    private Drawable divider;
    private int orientation;
    private int basePadding;
    private int edgePadding;
    private boolean defaultSelected;
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        // The divider comes from the theme's listDivider attribute, and the TypedArray is recycled
        // straight after the single read, as the framework requires.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager constants are accepted; any other value throws, even
        // though the divider has already been read.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With hasHeader true, position 0 is treated as a header and position 1 as the first
        // content item; the edge padding starts out equal to the base padding.
        this.hasHeader = true;
        this.basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgePadding = basePadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent)
    {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

        return (holder instanceof Selectable) ? ((Selectable)holder).isSelectable() : defaultSelected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int pos = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        int start = 0;
        int end = 0;

        // The else-if means one position gets at most one edge, so a header plus a single content
        // item (count 2) gets only the leading padding on position 1.
        if (pos == (hasHeader ? 1 : 0))
        {
            start = edgePadding;
        }
        else if (pos == count - 1)
        {
            end = edgePadding;
        }

        // Position 0 never gets a divider, and neither does a view whose layout position is
        // NO_POSITION (-1).
        if (pos > 0 && shouldDrawDivider(view, parent))
        {
            // Example in vertical mode with edgePadding = basePadding = 16 and a 2px divider:
            // position 1 gets top 16 + 16 + 2 = 34, a middle item gets top 18, and the last item
            // gets top 18 and bottom 16.
            int leadingOffset = start + basePadding;

            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leadingOffset + divider.getIntrinsicHeight(), 0, end);
            }
            else
            {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadingOffset + divider.getIntrinsicWidth(), 0, end, 0);
            }
        }
        else
        {
            // Items without a divider get only edge padding, so with a header, position 0 gets an
            // empty rect unless it is also the last item.
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, start, 0, end);
            }
            else
            {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
    {
        int left, right, top, bottom;
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            int count = parent.getChildCount();
            int dHeight = divider.getIntrinsicHeight();
            // Starting at index 1 skips the first attached child, whatever its adapter position.
            for (int i = 1; i < count; i++)
            {
                View child = parent.getChildAt(i);

                if (!shouldDrawDivider(child, parent)) continue;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                // Adding 0.5 before the cast rounds a positive translation to the nearest pixel,
                // for example 2.6 becomes 3, so the divider follows a child that is being
                // animated.
                int translationY = (int)(child.getTranslationY() + 0.5f);
                // The divider ends at the top of the child's margin box, inside the space
                // reserved by getItemOffsets.
                bottom = child.getTop() - params.topMargin + translationY;
                top = bottom - dHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
        else
        {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            int count = parent.getChildCount();
            int dWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < count; i++)
            {
                View child = parent.getChildAt(i);
                
                if (!shouldDrawDivider(child, parent)) continue;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                int translationX = (int)(child.getTranslationX() + 0.5f);
                // This mirrors the vertical case on the other axis: the divider's right edge sits
                // at the left edge of the child's margin box.
                right = child.getLeft() - params.leftMargin + translationX;
                left = right - dWidth;
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }
}
