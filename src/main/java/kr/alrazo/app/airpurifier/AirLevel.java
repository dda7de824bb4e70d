/*
 * Classifies air-quality readings into levels and maps those levels to colours, drawables and
 * string resources. Particulate and CO2 readings become one of the four LEVEL_* codes, which
 * getLevelColor, getLevelIcon and getLevelStringResource switch on. Temperature and humidity
 * readings instead return one of their own threshold constants, which the temperature and humidity
 * colour, icon and string methods switch on. The percent methods scale a reading against the
 * lowest value that counts as worst and clamp it at 100. Each threshold is an inclusive upper
 * bound of its band, and the constants in a group must stay in rising order for the if-chains to
 * classify correctly.
 */
package kr.alrazo.app.airpurifier;

/**
 * 공기 측정 단계값과  측정 값의 정의를 상수로 유지관리 한다.
 */
public class AirLevel {

    /**
     * Shared level codes for PM10, PM2, PM1 and CO2. Any other value falls through to the worst
     * case in the level switches below.
     */
    public static final int LEVEL_GOOD = 1;
    public static final int LEVEL_NORMAL = 2;
    public static final int LEVEL_BAD = 3;
    public static final int LEVEL_WORST = 4;

    /**
     * Colour codes returned by getLevelColor, in the same order as the LEVEL_* codes. COLOR_BAD is
     * also reused for the warm temperature band.
     */
    public static final int COLOR_GOOD = 0xFF00B5EF;
    public static final int COLOR_NORMAL = 0xFF8FC31F;
    public static final int COLOR_BAD = 0xFFF8B62D;
    public static final int COLOR_WORST = 0xFFE83828;


    /**
     * Inclusive upper bounds: a PM10 reading of 30 is good, 31 to 80 is normal and 81 to 150 is
     * bad. WORST is the first worst value and is also the divisor in getPm10LevelPercent.
     */
    public static final int PM10_LEVEL_GOOD = 30;
    public static final int PM10_LEVEL_NORMAL = 80;
    public static final int PM10_LEVEL_BAD = 150;
    public static final int PM10_LEVEL_WORST = PM10_LEVEL_BAD + 1;

    /**
     * Same band layout as PM10. The PM1 constants below use identical numbers.
     */
    public static final int PM2_LEVEL_GOOD = 15;
    public static final int PM2_LEVEL_NORMAL = 35;
    public static final int PM2_LEVEL_BAD = 75;
    public static final int PM2_LEVEL_WORST = PM2_LEVEL_BAD + 1;

    public static final int PM1_LEVEL_GOOD = 15;
    public static final int PM1_LEVEL_NORMAL = 35;
    public static final int PM1_LEVEL_BAD = 75;
    public static final int PM1_LEVEL_WORST = PM1_LEVEL_BAD + 1;

    /**
     * CO2 bands: up to 700 is good, 701 to 999 is normal, 1000 to 1499 is bad, and 1500 and above
     * is worst.
     */
    public static final int CO2_LEVEL_GOOD = 700;
    public static final int CO2_LEVEL_NORMAL = 999;
    public static final int CO2_LEVEL_BAD = 1499;
    public static final int CO2_LEVEL_WORST = CO2_LEVEL_BAD + 1;

    /**
     * Temperature bands use their own upper bounds as level codes. HOT is not a bound but the code
     * for anything above WARM, and it is the divisor in getTemperatureLevelPercent.
     */
    public static final int TEMPERATURE_LEVEL_COLD = 15;
    public static final int TEMPERATURE_LEVEL_COOL = 20;
    public static final int TEMPERATURE_LEVEL_WARM = 30;
    public static final int TEMPERATURE_LEVEL_HOT = 31;

    /**
     * Humidity bands work like the temperature ones. DAMP is one above NICE so that it differs
     * from every other code, and it lands in the default branch of the humidity switches.
     */
    public static final int HUMIDITY_LEVEL_VERY_DRY = 30;
    public static final int HUMIDITY_LEVEL_DRY = 40;
    public static final int HUMIDITY_LEVEL_NICE = 70;
    public static final int HUMIDITY_LEVEL_DAMP = HUMIDITY_LEVEL_NICE + 1;

    /**
     * 농도 측정 값에 따라 변환 퍼센트를 반환한다.
     */
    public static int getPm10LevelPercent(int element) {

        // Readings at or above the worst threshold are clamped to 100, which also keeps element *
        // 100 from overflowing for large positive input.
        if (element >= PM10_LEVEL_WORST) {

            return 100;

        } else {

            // Integer division truncates, so 75 gives 7500 / 151 = 49. A negative reading yields a
            // negative percent because there is no lower clamp.
            return element * 100 / PM10_LEVEL_WORST;
        }
    }

    /**
     * 농도 측정 값에 따라 변환 퍼센트를 반환한다.
     */
    public static int getPm2LevelPercent(int element) {

        if (element >= PM2_LEVEL_WORST) {

            return 100;

        } else {

            // For example, 40 gives 4000 / 76 = 52.
            return element * 100 / PM2_LEVEL_WORST;
        }
    }

    /**
     * 농도 측정 값에 따라 변환 퍼센트를 반환한다.
     */
    public static int getPm1LevelPercent(int element) {

        if (element >= PM1_LEVEL_WORST) {

            return 100;

        } else {

            return element * 100 / PM1_LEVEL_WORST;
        }
    }

    /**
     * co2 측정 값에 따라 변환 퍼센트를 반환한다.
     */
    public static int getCo2LevelPercent(int element) {

        if (element >= CO2_LEVEL_WORST) {

            return 100;

        } else {

            // For example, 1000 gives 100000 / 1500 = 66.
            return element * 100 / CO2_LEVEL_WORST;
        }
    }

    /**
     * 온도 측정 값에 따라 변환 퍼센트를 반환한다.
     */
    public static int getTemperatureLevelPercent(double temperature) {

        // The hot code 31 serves as full scale, so 31 degrees and above give 100, and anything
        // below zero gives 0.
        if (temperature >= TEMPERATURE_LEVEL_HOT) {

            return 100;

        } else if (temperature < 0) {

            return 0;

        } else {

            // The cast applies to temperature * 100 before the integer division, so 25.5 gives
            // 2550 / 31 = 82. A reading of 30.5 is classed as HOT by getTemperatureLevel but still
            // gives 98 here.
            return (int) (temperature * 100) / TEMPERATURE_LEVEL_HOT;
        }
    }

    /**
     * 농도 측정 값에 따라 단계 값을 반환한다.
     */
    public static int getPm10Level(int element) {

        // Bounds are compared in rising order and the first bound not exceeded wins: 80 is normal
        // and 81 is bad.
        if (element <= PM10_LEVEL_GOOD) {

            return LEVEL_GOOD;

        } else if (element <= PM10_LEVEL_NORMAL) {

            return LEVEL_NORMAL;

        } else if (element <= PM10_LEVEL_BAD) {

            return LEVEL_BAD;

        } else {

            return LEVEL_WORST;
        }
    }

    /**
     * 농도 측정 값에 따라 단계 값을 반환한다.
     */
    public static int getPm2Level(int element) {

        // For example, 15 is good, 16 is normal and 76 is worst.
        if (element <= PM2_LEVEL_GOOD) {

            return LEVEL_GOOD;

        } else if (element <= PM2_LEVEL_NORMAL) {

            return LEVEL_NORMAL;

        } else if (element <= PM2_LEVEL_BAD) {

            return LEVEL_BAD;

        } else {

            return LEVEL_WORST;
        }
    }

    /**
     * 농도 측정 값에 따라 단계 값을 반환한다.
     */
    public static int getPm1Level(int element) {

        if (element <= PM1_LEVEL_GOOD) {

            return LEVEL_GOOD;

        } else if (element <= PM1_LEVEL_NORMAL) {

            return LEVEL_NORMAL;

        } else if (element <= PM1_LEVEL_BAD) {

            return LEVEL_BAD;

        } else {

            return LEVEL_WORST;
        }
    }


    /**
     * co2 측정 값에 따라 단계 값을 반환한다.
     */
    public static int getCo2Level(int element) {

        // Same chain for CO2: 700 is good, 1000 is bad and 1500 is worst.
        if (element <= CO2_LEVEL_GOOD) {

            return LEVEL_GOOD;

        } else if (element <= CO2_LEVEL_NORMAL) {

            return LEVEL_NORMAL;

        } else if (element <= CO2_LEVEL_BAD) {

            return LEVEL_BAD;

        } else {

            return LEVEL_WORST;
        }
    }

    /**
     * 온도 측정 값에 따라 단계 값을 반환한다.
     */
    public static int getTemperatureLevel(double temperature) {

        // Returns the bound of the matching band rather than a LEVEL_* code. For example, 18.3
        // gives TEMPERATURE_LEVEL_COOL (20) and 30.2 gives TEMPERATURE_LEVEL_HOT (31). Pass the
        // result to the temperature colour, icon and string methods, not to getLevelColor.
        if (temperature <= TEMPERATURE_LEVEL_COLD) {

            return TEMPERATURE_LEVEL_COLD;

        } else if (temperature <= TEMPERATURE_LEVEL_COOL) {

            return TEMPERATURE_LEVEL_COOL;

        } else if (temperature <= TEMPERATURE_LEVEL_WARM) {

            return TEMPERATURE_LEVEL_WARM;

        } else {

            return TEMPERATURE_LEVEL_HOT;
        }
    }

    /**
     * 습도 측정 값에 따라 단계 값을 반환한다.
     */
    public static int getHumidityLevel(double humidity) {

        // As with temperature, the result is a humidity bound. For example, 35 gives
        // HUMIDITY_LEVEL_DRY (40) and 70.5 gives HUMIDITY_LEVEL_DAMP (71).
        if (humidity <= HUMIDITY_LEVEL_VERY_DRY) {

            return HUMIDITY_LEVEL_VERY_DRY;

        } else if (humidity <= HUMIDITY_LEVEL_DRY) {

            return HUMIDITY_LEVEL_DRY;

        } else if (humidity <= HUMIDITY_LEVEL_NICE) {

            return HUMIDITY_LEVEL_NICE;

        } else {

            return HUMIDITY_LEVEL_DAMP;
        }
    }

    /**
     * 습도 측정 값 자체를 퍼센트로  반환한다.
     */
    public static int getHumidityLevelPercent(double humidity) {

        // The cast truncates toward zero, so 45.9 gives 45, and no clamping is applied.
        return (int) humidity;
    }


    /**
     * 습도 측정 단계에 따른 색상 값을 반환한다.
     */
    public static int getHumidityLevelColor(int level) {

        // The cases are the bounds returned by getHumidityLevel. DAMP and any other value take the
        // default colour.
        switch (level) {

            case HUMIDITY_LEVEL_NICE:

                return 0xFF007FCC;

            case HUMIDITY_LEVEL_DRY:

                return 0xFF1FBCFE;

            case HUMIDITY_LEVEL_VERY_DRY:

                return 0xFF7FCFFF;

            default:

                return 0xFF004F7F;
        }
    }

    /**
     * 온도 측정 단계에 다른 색상 값을 반환한다.
     */
    public static int getTemperatureLevelColor(int level) {

        // Any value other than the three listed bounds, including TEMPERATURE_LEVEL_HOT, takes the
        // default colour.
        switch (level) {

            case TEMPERATURE_LEVEL_COLD:

                return 0xFF007FCC;

            case TEMPERATURE_LEVEL_COOL:

                return 0xFF1FBCFE;

            case TEMPERATURE_LEVEL_WARM:

                return COLOR_BAD;

            default:

                return 0xFFE8533A;
        }
    }

    /**
     * 습도 측정 단계에 따른 아이콘 리소스 값을 반환한다.
     */
    public static int getHumidityLevelIcon(int level) {

        // DAMP and any unexpected value fall to the moist icon.
        switch (level) {

            case HUMIDITY_LEVEL_NICE:

                return R.drawable.indoor_cleanliness_humidity_pleasant_icon;

            case HUMIDITY_LEVEL_DRY:

                return R.drawable.indoor_cleanliness_humidity_dry_icon;

            case HUMIDITY_LEVEL_VERY_DRY:

                return R.drawable.indoor_cleanliness_humidity_arid_icon;

            default:

                return R.drawable.indoor_cleanliness_humidity_moist_icon;
        }
    }

    /**
     * 온도 측정 단계에 따른 아이콘 리소스 값을 반환한다.
     */
    public static int getTemperatureLevelIcon(int level) {

        // TEMPERATURE_LEVEL_HOT and any unexpected value fall to the hot icon.
        switch (level) {

            case TEMPERATURE_LEVEL_COLD:

                return R.drawable.indoor_cleanliness_temperature_cold_icon;

            case TEMPERATURE_LEVEL_COOL:

                return R.drawable.indoor_cleanliness_temperature_cool_icon;

            case TEMPERATURE_LEVEL_WARM:

                return R.drawable.indoor_cleanliness_temperature_warm_icon;

            default:

                return R.drawable.indoor_cleanliness_temperature_hot_icon;
        }
    }

    /**
     * 습도 측정 단계에 따른 문자열 리소스 값을 반환한다.
     */
    public static int getHumidityLevelStringResource(int level) {

        switch (level) {

            case HUMIDITY_LEVEL_NICE:

                return R.string.label_nice;

            case HUMIDITY_LEVEL_DRY:

                return R.string.label_dry;

            case HUMIDITY_LEVEL_VERY_DRY:

                return R.string.label_very_dry;

            default:

                return R.string.label_damp;
        }
    }

    /**
     * 온도 측정 단계에 따른 문자열 리소스 값을 반환한다.
     */
    public static int getTemperatureLevelStringResource(int level) {

        switch (level) {

            case TEMPERATURE_LEVEL_COLD:

                return R.string.label_cold;

            case TEMPERATURE_LEVEL_COOL:

                return R.string.label_cool;

            case TEMPERATURE_LEVEL_WARM:

                return R.string.label_warm;

            default:

                return R.string.label_hot;
        }
    }

    /**
     * 농도 측정 단계에 따른 아이콘 리소스 값을 반환한다.
     */
    public static int getLevelIcon(int level) {

        // LEVEL_WORST and any code outside 1 to 3 take the worst icon.
        switch (level) {

            case LEVEL_GOOD:

                return R.drawable.indoor_cleanliness_good_icon;

            case LEVEL_NORMAL:

                return R.drawable.indoor_cleanliness_normal_icon;

            case LEVEL_BAD:

                return R.drawable.indoor_cleanliness_bad_icon;

            default:

                return R.drawable.indoor_cleanliness_worst_icon;
        }
    }

    /**
     * 농도 측정 단계에 따른 색상 값을 반환한다.
     */
    public static int getLevelColor(int level) {

        // LEVEL_WORST and any invalid code get COLOR_WORST.
        switch (level) {

            case LEVEL_GOOD:

                return COLOR_GOOD;

            case LEVEL_NORMAL:

                return COLOR_NORMAL;

            case LEVEL_BAD:

                return COLOR_BAD;

            default:

                return COLOR_WORST;
        }
    }

    /**
     * 농도 측정 단계에 따른 문자열 리소스 값을 반환한다.
     */
    public static int getLevelStringResource(int level) {

        // label_worst covers LEVEL_WORST and any unexpected code.
        switch (level) {

            case LEVEL_GOOD:

                return R.string.label_good;

            case LEVEL_NORMAL:

                return R.string.label_normal;

            case LEVEL_BAD:

                return R.string.label_bad;

            default:

                return R.string.label_worst;
        }
    }

}
