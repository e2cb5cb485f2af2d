package com.att.agnclient.hotspot;

import com.att.wificlient.R;

/**
 * A published Wi-Fi hotspot of the hotspot directory.
 */
public class Hotspot {

    private final String ssid;
    private final String venueName;
    private final String venueDescription;
    private final String venueAddress;
    private final String cityName;
    private final String regionCode;
    private final String postalCode;
    private final String countryCode;
    private final double latitude;
    private final double longitude;
    /**
     * Metres from the point the directory was searched around; negative while unknown.
     */
    private double relativeDistance = -1;

    public Hotspot(String ssid, String venueName, String venueDescription, String venueAddress,
                   String cityName, String regionCode, String postalCode, String countryCode,
                   double latitude, double longitude) {
        this.ssid = ssid;
        this.venueName = venueName;
        this.venueDescription = venueDescription;
        this.venueAddress = venueAddress;
        this.cityName = cityName;
        this.regionCode = regionCode;
        this.postalCode = postalCode;
        this.countryCode = countryCode;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Icon of a venue type, as stored in venueDescription.
     */
    public static int getImageId(String venueDescription) {
        if (venueDescription == null) {
            return R.drawable.ic_venue_other;
        }
        switch (venueDescription) {
            case "Airport":
                return R.drawable.ic_venue_airport;
            case "Hotel":
                return R.drawable.ic_venue_hotel;
            case "Coffee Shop":
            case "Restaurant":
                return R.drawable.ic_venue_food;
            default:
                return R.drawable.ic_venue_other;
        }
    }

    public String getSsid() {
        return ssid;
    }

    public String getVenueName() {
        return venueName;
    }

    public String getVenueDescription() {
        return venueDescription;
    }

    public String getVenueAddress() {
        return venueAddress;
    }

    public String getCityName() {
        return cityName;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public double getCoordLatitude() {
        return latitude;
    }

    public double getCoordLongitude() {
        return longitude;
    }

    public double getRelativeDistance() {
        return relativeDistance;
    }

    public void setRelativeDistance(double metres) {
        relativeDistance = metres;
    }
}
