/*
 * Stand-in for citypicker's CityConfig (not served): the place the picker opens on.
 */
package com.lljjcoder.citywheel;

public class CityConfig {
    public final String defaultProvince;
    public final String defaultCity;
    public final String defaultDistrict;

    private CityConfig(Builder builder) {
        defaultProvince = builder.province;
        defaultCity = builder.city;
        defaultDistrict = builder.district;
    }

    public static class Builder {
        private String province;
        private String city;
        private String district;

        public Builder province(String province) {
            this.province = province;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder district(String district) {
            this.district = district;
            return this;
        }

        public CityConfig build() {
            return new CityConfig(this);
        }
    }
}
