package com.valdaza.apps.quickaction;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * ActionItem class represents an action item
 */
public class ActionItem {
    /**
     * -1 means "not set" for the action id, drawable id, icon color filter and text color;
     * stringId is not set when 0. As an ARGB int, -1 is also opaque white.
     */
    private int actionId = -1;
    private int drawableId = -1;
    private int iconColorFilter = -1;
    private int stringId;
    private int textColor = -1;
    private boolean selected;
	private boolean sticky;
    private Bitmap thumb;
    private Drawable icon;
    private String title;
    private View view;

    /**
     * Constructor
     */
    public ActionItem() {
        // No action id (-1), no title and no icon.
        this(-1, null, null);
    }

    /**
     * Constructor
     * 
     * @param icon The icon complement of this actionItem's title
     */
    public ActionItem(int actionId, Drawable icon) {
        this(actionId, null, icon);
    }

    /**
     * Constructor
     * 
     * @param icon The icon complement of this actionItem's title
     */
    public ActionItem(Drawable icon) {
        this(-1, null, icon);
    }

    /**
     * Constructor
     * 
     * @param title The title of the item to be displayed on screen
     */
    public ActionItem(int actionId, String title) {
        this(actionId, title, null);
    }

    /**
     * Constructor
     * 
     * @param title The title of the item to be displayed on screen
     * @param icon The icon of the item to be displayed on screen
     */
    public ActionItem(int actionId, String title, Drawable icon) {
        // Every constructor ends here. The drawable id, string id, colors, thumb and view keep
        // their field defaults.
        this.title = title;
        this.icon = icon;
        this.actionId = actionId;
    }
    
    /**
     * @return the actionId
     */
    public int getActionId() {
        return actionId;
    }
    
    /**
     * @return the drawableId
     */
    public int getDrawableId() {
        return drawableId;
    }

    /**
     * @return action icon
     */
    public Drawable getIcon() {
        return icon;
    }

    /**
     * @return the iconColorFilter
     */
    public int getIconColorFilter() {
        return iconColorFilter;
    }

    /**
     * @return the stringId
     */
    public int getStringId() {
        return stringId;
    }
    
    /**
     * @return the textColor
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * @return Get thumb
     */
    public Bitmap getThumb() {
        return thumb;
    }

    /**
     * @return action title
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * @return the view
     */
    public View getView() {
        return view;
    }
    
    /**
     * @return the selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @return the sticky
     */
    public boolean isSticky() {
        return sticky;
    }

    /**
     * Set action id
     * 
     * @param actionId Id of action
     */
    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    /**
     * Set icon
     * 
     * @param icon {@link Drawable} action icon
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * @param drawableId the drawable resource id to set
     */
    public void setIcon(int drawableId) {
        // Stores only the resource id. Any Drawable set through setIcon(Drawable) stays, so
        // getIcon and getDrawableId can both hold values and the reader chooses which one to use.
        this.drawableId = drawableId;
    }

    public void setIconColorFilter(int iconColorFilter) {
        this.iconColorFilter = iconColorFilter;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Set whether or not this item is sticky
     * 
     * @param sticky Whether or not this item is sticky
     */
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }
    
    /**
     * Set the TextColor of this item
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Set thumb
     * 
     * @param thumb {@link Bitmap} action thumb
     */
    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    /**
     * Set action title
     * 
     * @param title action title
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * Set the title based on the string resource id that is provided
     * 
     * @param stringId the id of the given string resource
     */
    public void setTitle(int stringId) {
        // Stores only the resource id. Any title string stays, so getTitle and getStringId can
        // both hold values.
        this.stringId = stringId;
    }
    
    /**
     * @param view the view to set
     */
    public void setView(View view) {
        this.view = view;
    }
}
