/*
 * Holds one share code and whether it is valid. It is built from a JSON object with "code" and
 * "valid" keys, or from a bare string that is taken as valid, and toJSONObject writes it back to
 * JSON.
 */
package kr.alrazo.app.airpurifier;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCode {
    private final String KEY_CODE = "code";
    private final String KEY_VALID = "valid";

    String code = null;
    boolean valid = false;

    /**
     * A null object, or one without "code", leaves code null and valid false. If "code" is present
     * but "valid" is missing or not convertible to a boolean, the JSONException comes after code
     * is set, so code keeps its value and valid stays false.
     */
    public ShareCode(JSONObject shareCodeJson) {
        if(shareCodeJson!=null) {
            try {
                if(!shareCodeJson.has(KEY_CODE))
                    return;
                if(shareCodeJson.has(KEY_CODE)) {
                    code = shareCodeJson.getString(KEY_CODE);
                    valid = shareCodeJson.getBoolean(KEY_VALID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ShareCode(String shareCode) {
        this.code = shareCode;
        this.valid = true;
    }

    public boolean equalCode(String code) {
        // False whenever this code is null, even if the argument is null too.
        return this.code!=null&&this.code.equals(code);
    }

    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public boolean isValid() {
        return valid;
    }
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        return "ShareCode{" +
                "code='" + code + '\'' +
                ", valid=" + valid +
                '}';
    }

    public JSONObject toJSONObject() {
        JSONObject shareCode = null;
        try {
            shareCode = new JSONObject();
            // With a null code, put removes the key, so the object holds only "valid".
            shareCode.put(KEY_CODE, this.code);
            shareCode.put(KEY_VALID, this.valid);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return shareCode;
    }
}
