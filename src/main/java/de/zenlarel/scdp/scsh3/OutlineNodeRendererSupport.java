package de.zenlarel.scdp.scsh3;

/**
 * Implemented by nodes that supply an icon and tooltip to OutlineNodeRenderer, which appends
 * ".png" to the icon name.
 */
public interface OutlineNodeRendererSupport {

	/**
	 * Get tooltip
	 * 
	 * @return Tooltip or null for no tooltip
	 */
	public String getToolTip();
	
	/**
	 * Get icon
	 * 
	 * PNG format expected.
	 * Specific name is expanded by renderer to filename.
	 * 
	 * @return Icon name or null for no icon
	 */
	public String getIcon();
}
