/*
 * Station range that only swaps the label and command keys so the range is presented as
 * softphones.
 */
package com.velvorix.cscm.admin;

/**
 *
 * Softphones are just a different label
 */
public class PortRange extends StnRange
{
    @Override
    public String getBaseLabel() { return "softphone.label.base"; }
    @Override
    public String getTopLabel() { return "softphone.label.top"; }
    @Override
    public String getStationLabel() { return "softphones"; }
    @Override
    public String getAddLink(){ return "softphone.command.add"; }
    @Override
    public String getDeleteLink() { return "softphone.command.delete"; }
}
