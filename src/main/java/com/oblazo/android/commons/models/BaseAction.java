package com.oblazo.android.commons.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.oblazo.android.commons.utils.IntentUtils;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.android.commons.utils.URLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action parsed from a JSON object or JSON text. A null action gives type APP with destroy true
 * and no values or topics.
 */
public class BaseAction {

    private static final String DESTROY = "destroy";
    private static final String TOPICS = "topics";
    private static final String TYPE = "type";
    private static final String TYPE_APP = "app";
    private static final String TYPE_URL = "url";
    private static final String TYPE_CALL = "call";
    private static final String TYPE_WEBVIEW = "webview";
    private static final String TYPE_MARKET = "market";
    private static final String TYPE_SHARE = "share";
    private static final String TYPE_NO_ACTION = "no_action";
    private static final String TYPE_WALLET = "wallet";
    /**
     * Each constant's string is the same text as its TYPE_* key. toString writes it under "type",
     * and the constructor switch reads it back, so the two must stay equal.
     */
    public enum Type {
        APP("app"),
        URL("url"),
        CALL("call"),
        WEBVIEW("webview"),
        MARKET("market"),
        SHARE("share"),
        NOACTION("no_action"),
        WALLET("wallet");
        private final String type;
        Type (String type) {
            this.type = type;
        }
        public String toString () {
            return this.type;
        }
    }
    private boolean destroy = true;
    private String[] topics;
    private Type type;
    private String app;
    private String url;
    private String call;
    private String webview;
    private String market;
    private String share;
    private String no_action;
    private String wallet;

    /**
     * Constructor de la clase acci√≥n
     *
     * @param action Acci√≥n a la que se tiene que acceder
     * @throws JSONException
     */
    public BaseAction(Object action) throws JSONException {
        if (action != null) {
            JSONObject act = null;
            // Any argument that is neither a String nor a JSONObject fails here with
            // ClassCastException.
            if (action instanceof String) act = new JSONObject((String)action);
            else act = (JSONObject)action;
            // Destroy stays true unless the value is boolean false, an Integer 0, or a string
            // other than "true" (case-insensitive). For example, "0" or "no" turn it off, while 1
            // or "TRUE" keep it on.
            if (act.has(DESTROY) && ((act.get(DESTROY) instanceof Boolean && !act.getBoolean(DESTROY)) || (act.get(DESTROY) instanceof String && !Boolean.parseBoolean(act.getString(DESTROY))) || (act.get(DESTROY) instanceof Integer && act.getInt(DESTROY) == 0))) {
                this.destroy = false;
            }
            // Topics may be a JSON array, a string holding array text, or one bare string. The
            // bare string "news" becomes ["news"]. A double quote inside a bare value makes the
            // built text malformed, and the JSONException propagates.
            if (act.has(TOPICS)) {
                JSONArray topicsJson = null;
                if (act.get(TOPICS) instanceof String) {
                    String topicsS = (String) act.get(TOPICS);
                    // Only a leading "[" selects array parsing. This is how the string form
                    // written by toString is read back.
                    if (topicsS.startsWith("[")) {
                        topicsJson = new JSONArray(topicsS);
                    }
                    else {
                        topicsJson = new JSONArray("[\""+topicsS+"\"]");
                    }
                }
                else {
                    // Any other value type, such as a number or an object, fails here with
                    // ClassCastException.
                    topicsJson = (JSONArray) act.get(TOPICS);
                }
                if (topicsJson != null) {
                    this.topics = new String[topicsJson.length()];
                    for (int i = 0; i < topicsJson.length(); i++) {
                        this.topics[i] = topicsJson.getString(i);
                    }
                }
            }
            // An unknown type falls back to APP. When the key is missing entirely, type stays
            // null, unlike the null-action case.
            if (act.has(TYPE)) {
                switch (act.getString(TYPE)) {
                    case TYPE_APP:
                        this.type = Type.APP;
                        break;
                    case TYPE_URL:
                        this.type = Type.URL;
                        break;
                    case TYPE_CALL:
                        this.type = Type.CALL;
                        break;
                    case TYPE_WEBVIEW:
                        this.type = Type.WEBVIEW;
                        break;
                    case TYPE_MARKET:
                        this.type = Type.MARKET;
                        break;
                    case TYPE_SHARE:
                        this.type = Type.SHARE;
                        break;
                    case TYPE_NO_ACTION:
                        this.type = Type.NOACTION;
                        break;
                    case TYPE_WALLET:
                        this.type = Type.WALLET;
                        break;
                    default:
                        this.type = Type.APP;
                        break;
                }
            }
            // Every value field is read regardless of the type. Only the one matching the type is
            // used by getIntent and written by toString.
            if (act.has(TYPE_APP)) this.app = act.getString(TYPE_APP);
            if (act.has(TYPE_URL)) this.url = act.getString(TYPE_URL);
            if (act.has(TYPE_CALL)) this.call = act.getString(TYPE_CALL);
            if (act.has(TYPE_MARKET)) this.market = act.getString(TYPE_MARKET);
            if (act.has(TYPE_SHARE)) this.share = act.getString(TYPE_SHARE);
            if (act.has(TYPE_NO_ACTION)) this.no_action = act.getString(TYPE_NO_ACTION);
            if (act.has(TYPE_WALLET)) this.wallet = act.getString(TYPE_WALLET);
            if (act.has(TYPE_WEBVIEW)) this.webview = act.getString(TYPE_WEBVIEW);
        }
        else this.type = Type.APP;
    }

    /**
     * Construye el nombre de la Activity que abre el intent.
     * Se busca primero en las preferencias y después en los metadatos de la aplicación.
     * @return nombre de la Activity, o null si no se encuentra.
     */
    private String createActivityName (Context context) {
        // The activity name stored in preferences wins over the "oblazo.activity" manifest
        // meta-data entry. If neither is set, or the lookup throws, the result is null.
        String ActivityName = null;

        if (PreferenceUtils.getDefaultActivity(context) != null) {
            ActivityName = PreferenceUtils.getDefaultActivity(context);
        } else {
            try {
                ApplicationInfo ai;
                ai =
                        context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;

                if (aBundle != null) {
                    ActivityName = aBundle.getString("oblazo.activity");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return ActivityName;
    }


    /**
     * Devuelve el nombre de la aplicaci√≥n
     *
     * @return nombre de la aplicaci√≥n
     */
    public String getApp() {
        return this.app;
    }

    /**
     * Devuelve el tel√©fono, en ese caso se realizar√° la llamada
     *
     * @return tel√©fono de la llamada
     */
    public String getCall() {
        return this.call;
    }

    /**
     * Intent necesario para enviar el push por el tipo de acci√≥n que debe tener
     *
     * @param context Contexto del sistema
     * @return Intent de la acci√≥n
     */
    public Intent getIntent(Context context) {
        // The name is resolved for every type, though only APP and WEBVIEW use it.
        String activityName = createActivityName(context);
        switch (this.type != null ? this.type : Type.APP) {
            case APP: {
                if (this.app != null && this.app.matches("^[A-Za-z0-9\\-\\_]*+\\:\\/\\/.*")) {
                    return IntentUtils.getOpenURLIntent(this.app);
                }
                return IntentUtils.getAppIntent(context, activityName);
            }
            case URL: {
                // An invalid URL gives a null intent, just as NOACTION does.
                if (URLUtils.isValidURL(this.url)){
                    return IntentUtils.getOpenURLIntent(this.url);
                }
                return null;
            }
            case CALL:
                return IntentUtils.getCallIntent(this.call);
            case MARKET: {
                // The market intent is built first and replaced when the market value is itself a
                // valid URL.
                Intent finalMarketIntent = IntentUtils.getMarketIntent(context,this.market);
                if( URLUtils.isValidURL(this.market) ){
                    finalMarketIntent = IntentUtils.getOpenURLIntent(this.market);
                }
                return finalMarketIntent;
            }
            case SHARE:
                return IntentUtils.getShareIntent(context, this.share);
            case NOACTION:  return null;
            case WALLET: return IntentUtils.getWalletIntent(context, this.wallet);
            case WEBVIEW: {
                // A webview value with a scheme opens the app's own activity, not that URL. Any
                // other value, or null, gives no intent.
                if (this.webview != null && this.webview.matches("^[A-Za-z0-9\\-\\_]*+\\:\\/\\/.*")) {
                    return IntentUtils.getAppIntent(context, activityName);
                }
                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Devuelve el enlace de una tienda
     *
     * @return Enlace de una tienda
     */
    public String getMarket() {
        return this.market;
    }

    public String getNo_action() {
        return no_action;
    }

    /**
     * Devuelve el mensaje a enviar en caso de compartir
     *
     * @return mensaje a enviar en caso de compartir
     */
    public String getShare() {
        return this.share;
    }

    /**
     * Devuelve el tema que se va a procesar.
     *
     * @return Tema a procesar
     */
    public String[] getTopics() {
        return this.topics;
    }

    /**
     * Devuelve el tipo de mensaje
     *
     * @return tipo de mensaje
     */
    public Type getType() {
        return this.type;
    }

    /**
     * Devuelve el enlace que finalmente se utilizar√°
     *
     * @return enlace despu√©s de ser procesado
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Devuelve el enlace que finalmente se utilizar√°
     *
     * @return enlace despu√©s de ser procesado
     */
    public String getWebview() {
        return this.webview;
    }


    public boolean isDestroy() {
        return destroy;
    }

    /**
     * Writes destroy, topics, type and only the value field that matches the type. Fields for
     * other types are dropped on a round trip.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(DESTROY, this.destroy);
            // Topics go out as a string of array text, which the constructor's "[" check parses
            // back into an array.
            if (this.topics != null) json.put(TOPICS, topicsToString());
            json.put(TYPE, this.type.toString());
            if (this.type == Type.APP) { json.put(TYPE_APP, this.app); }
            else if (this.type == Type.CALL) { json.put(TYPE_CALL, this.call); }
            else if (this.type == Type.WEBVIEW) { json.put(TYPE_WEBVIEW, this.webview); }
            else if (this.type == Type.MARKET) { json.put(TYPE_MARKET, this.market); }
            else if (this.type == Type.SHARE) { json.put(TYPE_SHARE, this.share); }
            else if (this.type == Type.URL) { json.put(TYPE_URL, this.url); }
            else if (this.type == Type.NOACTION) { json.put(TYPE_NO_ACTION, this.no_action); }
            else if (this.type == Type.WALLET) { json.put(TYPE_WALLET, this.wallet); }
        }
        catch (JSONException e) {e.printStackTrace();}
        return json.toString();
    }

    /**
     * Requires topics to be non-null. toString checks before calling.
     */
    public String topicsToString() {
        JSONArray array = new JSONArray();
        for (String topic : this.topics) {
            array.put(topic);
        }
        return array.toString();
    }

}
