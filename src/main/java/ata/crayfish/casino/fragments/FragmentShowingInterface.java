package ata.crayfish.casino.fragments;

/**
 * A screen in the main container that is told when it comes to the front or leaves it.
 */
public interface FragmentShowingInterface {
    public void setShown();

    public void setHidden();

    public boolean isShowing();
}
