/*
 * Holds a firmware version triple with optional project and model names and formats it for
 * display.
 */
package com.landavia.winycam;

public class FWVersion {
    public String projectName;
    public String modelName;
    public int modeltype;
    public int major;
    public int minor;
    public int build_date;

    @Override
    public String toString () {
        String version;
        String strModel = getModel();

        // Pads build_date to three digits, so major 1, minor 2 and build_date 5 print as 1.2.005;
        // a model name, if set, is added in parentheses.
        if (build_date < 10) {
            version = String.valueOf(major) + "." + minor + ".00" + build_date;
        } else if (build_date < 100) {
            version = String.valueOf(major) + "." + minor + ".0" + build_date;
        } else {
            version = String.valueOf(major) + "." + minor + "." + build_date;
        }

        if (strModel != null) {
            version +=  "(" + strModel + ")";
        }

        return version;
    }

    public String getModel() {
        return modelName;
    }

    public void setModel(String _modelName) {
        modelName = _modelName;
    }

    /**
     * Combines minor and build_date, so minor 2 and build_date 15 give 2015.
     */
    public int getSvnVer() {
        return minor * 1000 + build_date;
    }
}
