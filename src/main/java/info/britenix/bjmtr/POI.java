package info.britenix.bjmtr;

public class POI {
    // ID of the station nearest to the place.
    protected String staID = "";
    // Name of the place.
    protected String name1 = "";
    // Other name of the place; the station's full name is added to it.
    protected String name2 = "";
    // Exit of the station to take.
    protected String nExit = "";
}
