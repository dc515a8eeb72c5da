/*
 * Describes one attribute: its XML name and whether parsing and writing fail when it is missing.
 */
package de.zenlarel.scdp.gpmsg;

public class AttributeSpec {
        
    protected String    name;
    protected boolean   mandatory;

    public AttributeSpec(String nm, boolean mand) {
        name       = nm;
        mandatory  = mand;
    }
    
} // class AttributeSpec
