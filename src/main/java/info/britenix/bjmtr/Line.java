package info.britenix.bjmtr;

/**
 * Plain data holder; protected fields are visible to the whole package.
 */
public class Line
{
    // Name of line
    protected String lineName;
    // Display color of the line
    protected String dispColor;
}
