package info.britenix.bjmtr;

public class Station {
    // ID of the station.
    protected String staID = "";
    // Name of the station, may contain "-\" and "\" markers.
    protected String staName = "";
    // Full name of this station
    protected String staFullName = "";
    // Position of the station on the map.
    protected int mapX = 0;
    protected int mapY = 0;
    protected int mapX2 = 0;
    protected int mapY2 = 0;
    // Latitude of the station position on the real map.
    protected float mapLat = 0;
    // Longitude of the station position on the real map.
    protected float mapLng = 0;
    // Position in the display list.
    protected int dispPos = 0;

    // Returns staName with the "-\" and "\" markers removed.
    public String staDispName()
    {
        // Dash markers are stripped first; removing backslashes first would turn "A-\B" into "A-B"
        // instead of "AB".
        String trStr = staName;
        
        // Looped because one removal can form a new marker: "--\\" becomes "-\".
        while (trStr.contains("-\\")) {
            trStr = trStr.replace("-\\", "");
        }
        
        while (trStr.contains("\\")) {
            trStr = trStr.replace("\\", "");
        }
        
        return trStr;
    }
}
