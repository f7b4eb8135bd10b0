/*
 * Supplies a row count, per-row selectability, header and footer views, and selection updates.
 */
package unnamed;

public interface RowSource
{
    public int getSize();
    
    public boolean isSelectable(int index);
    
    public UiComponent getHeaderView();
    
    public UiComponent getFooterView();
    
    public void setSelected(int index, boolean selected);
}
