package com.oblazo.android.commons.models;

import android.content.Context;

import com.oblazo.android.commons.utils.SecretDataUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push parseado
 */
public class Push {

    /**
     * Keys of the push payload. toJson writes the same keys, so the output can be parsed again.
     */
    private static final String APP_KEY = "appKey";
    private static final String ID = "id";
    private static final String CAMPAIGN_ID = "campaignId";
    private static final String PUSH_ID = "pushId";
    private static final String TITLE = "title";
    private static final String BODY = "body";
    private static final String ICON = "icon";
    private static final String IMAGE = "image";
    private static final String GIF = "gif";
    private static final String ACTION = "action";
    private static final String BUTTONS = "buttons";
    private static final String DATA = "data";
    private static final String LAYOUT = "layout";
    private static final String SILENT = "silent";
    private static final String ISDISPOSABLE = "isDisposable";
    private static final String SENDING_ID = "sendingId";
    private static final String SECUREDDATA = "securedData";
    private static final String SECUREDKEY = "securedKey";
    private static final String JOURNEY_STATE_ID = "journeyStateId";
    private static final String CJ_CURRENT_STATE_ID = "cjCurrentStateId";
    private static final String JOURNEY_EXECUTION = "journeyExecution";

    public static final String EXTRA_PUSH = "com.oblazo.android.EXTRA_PUSH";

    private String appKey;
    private int id;
    private String campaignId;
    private int pushId;
    private String title;
    private String body;
    private String icon;
    private String image;
    /**
     * A push is disposable unless the payload says otherwise.
     */
    private boolean isDisposable = true;
    private String[] gif;
    private PushAction action;
    private PushButton[] buttons;
    private Layout layout;
    private String data;
    private boolean silent;
    private String securedData;
    private String sendingId;
    private int journeyStateId;
    private int cjCurrentStateId = 0;
    private int journeyExecution = 0;

    /**
     * Constructor de la clase publicidad partiendo del JSON
     *
     * @param json texto con el JSON de publicidad del servidor
     * @throws JSONException controla la excepci√≥n cuando se recibe un JSON inv√°lido
     */
    public Push(String json) throws JSONException {
        this(null, json);
    }

    /**
     * Constructor de la clase publicidad partiendo del JSON
     *
     * @param ctx  contexto
     * @param json texto con el JSON de publicidad del servidor
     * @throws JSONException controla la excepci√≥n cuando se recibe un JSON inv√°lido
     */
    public Push(Context ctx, String json) throws JSONException {
        this(ctx, new JSONObject(json));
    }

    /**
     * Constructor de la clase publicidad partiendo del JSON
     *
     * @param json JSON de publicidad del servidor
     * @throws JSONException controla la excepci√≥n cuando se recibe un JSON inv√°lido
     */
    public Push(JSONObject json) throws JSONException {
        this(null, json);
    }

    /**
     * Constructor de la clase publicidad partiendo del JSON con soporte a cifrado
     *
     * @param ctx
     * @param json JSON de publicidad del servidor
     * @throws JSONException controla la excepci√≥n cuando se recibe un JSON inv√°lido
     */
    public Push(Context ctx, JSONObject json) throws JSONException {
        // Without "appKey", or with a null json, nothing is parsed. Action and layout then stay
        // null, isDisposable stays true, and every other field keeps its default.
        if (json != null && json.has(APP_KEY)) {
            this.appKey = json.getString(APP_KEY);
            // "id" fills both id and pushId. A later "pushId" key replaces pushId, so this
            // assignment must come first.
            if(json.has(ID)) {
                this.id = json.getInt(ID);
                this.pushId = json.getInt(ID);
            }
            if (json.has(TITLE)) this.title = json.getString(TITLE);
            if (json.has(BODY)) this.body = json.getString(BODY);
            if (json.has(ICON)) this.icon = json.getString(ICON);
            if (json.has(IMAGE)) this.image = json.getString(IMAGE);
            if (json.has(ISDISPOSABLE)) this.isDisposable = json.getBoolean(ISDISPOSABLE);
            // Gif accepts the same three shapes as action topics: an array, array text, or one
            // bare string wrapped into a one-element array.
            if (json.has(GIF)) {
                JSONArray gifJson = null;
                if (json.get(GIF) instanceof String) {
                    String gifS = (String) json.get(GIF);
                    if (gifS.startsWith("[")) {
                        gifJson = new JSONArray(gifS);
                    }
                    else {
                        gifJson = new JSONArray().put(gifS);
                    }
                }
                else {
                    gifJson = (JSONArray) json.get(GIF);
                }
                if (gifJson != null) {
                    this.gif = new String[gifJson.length()];
                    for (int i = 0; i < gifJson.length(); i++) {
                        this.gif[i] = gifJson.getString(i);
                    }
                }
            }
            // After parsing, the action is never null. A missing "action" key still produces an
            // action built from null.
            if (json.has(ACTION)) this.action = new PushAction(json.get(ACTION));
            else this.action = new PushAction(null);
            if (json.has(BUTTONS)) {
                JSONArray buttonsJson = null;
                // A string here must already be JSON array text. Unlike gif, a single bare value
                // is not wrapped and fails to parse.
                if (json.get(BUTTONS) instanceof String) buttonsJson = new JSONArray((String) json.get(BUTTONS));
                else buttonsJson = (JSONArray) json.get(BUTTONS);
                if (buttonsJson != null) {
                    this.buttons = new PushButton[buttonsJson.length()];
                    for (int i = 0; i < buttonsJson.length(); i++) {
                        this.buttons[i] = new PushButton(buttonsJson.get(i));
                    }
                }
            }
            // Any missing or unrecognised layout falls back to layout_native.
            this.layout = Layout.layout_native;
            if (json.has(LAYOUT)) this.layout = parseLayout(json.getString(LAYOUT));
            if (json.has(DATA)) this.data = json.getString(DATA);
            // Silent is true only for boolean true, the string "true" (case-insensitive), or a
            // non-zero Integer. Every other value, or a missing key, gives false.
            if (json.has(SILENT) &&
                    ((json.get(SILENT) instanceof Boolean && json.getBoolean(SILENT)) ||
                    (json.get(SILENT) instanceof String && Boolean.parseBoolean(json.getString(SILENT))) ||
                    (json.get(SILENT) instanceof Integer && json.getInt(SILENT) != 0))) {
                this.silent = true;
            } else {
                this.silent = false;
            }
            // Secured data is read only when a context is given. The constructors without a
            // context always leave it null. With "securedKey" present, the data is decrypted using
            // the key obtained from the context; without it, the text is stored as received.
            if (json.has(SECUREDDATA) && ctx != null) {
                SecretDataUtils aesUtils = new SecretDataUtils();
                if (json.has(SECUREDKEY))
                    this.securedData = aesUtils.decryptPush(aesUtils.getPrivateKey(ctx), json.getString(SECUREDKEY), json.getString(SECUREDDATA));
                else  this.securedData = json.getString(SECUREDDATA);
            }
            if(json.has(SENDING_ID))  this.sendingId = json.getString(SENDING_ID);
            if(json.has(CAMPAIGN_ID)) this.campaignId = json.getString(CAMPAIGN_ID);
            // Overrides the pushId copied from "id" above.
            if(json.has(PUSH_ID)) this.pushId = json.getInt(PUSH_ID);
            // Only Integer values are taken. A string such as "5" is ignored and the field stays
            // 0.
            if(json.has(JOURNEY_STATE_ID) && json.get(JOURNEY_STATE_ID) instanceof Integer) {
                this.journeyStateId =json.getInt(JOURNEY_STATE_ID);
            }
            if(json.has(CJ_CURRENT_STATE_ID) && json.get(CJ_CURRENT_STATE_ID) instanceof Integer) {
                cjCurrentStateId = json.getInt(CJ_CURRENT_STATE_ID);
            }
            if(json.has(JOURNEY_EXECUTION)  && json.get(JOURNEY_EXECUTION) instanceof  Integer) {
                journeyExecution = json.getInt(JOURNEY_EXECUTION);
            }
        }
    }

    /**
     * Interpretador para obtener el layout del mensaje
     *
     * @param layoutS valor recibido en la notificaci√≥n
     * @return el valor para el layout de la notificaci√≥n. Por defecto: Layout.layout_native
     */
    private Layout parseLayout(String layoutS) {
        // Matches enum names exactly and case-sensitively. A null or unknown value gives
        // layout_native.
        Layout layout = Layout.layout_native;
        if (Layout.half_width.name().equals(layoutS)) layout = Layout.half_width;
        else if (Layout.full_width.name().equals(layoutS)) layout = Layout.full_width;
        else if (Layout.custom.name().equals(layoutS)) layout = Layout.custom;
        return layout;
    }

    /**
     * acci√≥n del mensaje
     *
     * @return acci√≥n interpretada del mensaje
     */
    public PushAction getAction() {
        return this.action;
    }

    /**
     * Devuelve el App Key del mensaje
     *
     * @return appKey
     */
    public String getAppKey() {
        return this.appKey;
    }

    /**
     * Devuelve el cuerpo del mensaje
     *
     * @return cuerpo del mensaje
     */
    public String getBody() {
        return this.body;
    }

    /**
     * Devuelve los botones del mensaje
     *
     * @return array de botones
     */
    public PushButton[] getButtons() {
        return this.buttons;
    }

    /**
     * Obtiene el campaignId de la campa√±a a la que pertenece el mensaje
     *
     * @return campaignId
     */
    public String getCampaignId() {
        return campaignId;
    }

    /**
     * Obtiene el cjCurrentStateId del mensaje.
     *
     * @return cjCurrentStateId
     */
    public int getCjCurrentStateId() {
        return cjCurrentStateId;
    }

    /**
     * Devuelve la informaci√≥n extra del mensaje
     *
     * @return informaci√≥n extra en JSON parseado a String, null si no tuviera informaci√≥n extra
     */
    public String getData() {
        return this.data;
    }

    /**
     * Devuelve una lista con la url de los gifs del mensaje.
     *
     * @return lista de enlaces a gifs
     */
    public String[] getGif() {
        return this.gif;
    }

    /**
     * Devuelve el icono del mensaje
     *
     * @return icono del mensaje
     */
    public String getIcon() {
        return this.icon;
    }

    /**
     * Devuelve el id del mensaje
     *
     * @return id del mensaje
     */
    public int getId() {
        return this.id;
    }

    /**
     * Devuelve la imagen del mensaje
     *
     * @return imagen del mensaje
     */
    public String getImage() {
        return this.image;
    }

    /**
     * Obtiene el journeyExecution del mensaje.
     *
     * @return journeyExecution
     */
    public int getJourneyExecution(){return journeyExecution;}

    /**
     * Obtiene el journeyStateId de la campa√±a a la que pertenece el mensaje
     *
     * @return journeyStateId
     */
    public int getJourneyStateId() {
        return journeyStateId;
    }

    /**
     * Devuelve el tipo de layout que tiene la notificaci√≥n
     *
     * @return layout del mensaje
     */
    public Layout getLayout() {
        return this.layout;
    }

    /**
     * Devuelve el ID de la notificaci√≥n
     *
     * @return pushID de la notificaci√≥n
     */
    public int getPushId() {
        return this.pushId;
    }

    /**
     * Devuelve el contenido securedData del mensaje
     *
     * @return playload securedData
     */
    public String getSecuredData() {
        return this.securedData;
    }

    /**
     * Devuelve el sendingId del mensaje
     *
     * @return sendingId
     */
    public String getSendingId() {
        return this.sendingId;
    }

    /**
     * Devuelve el t√≠tulo del mensaje
     *
     * @return texto con el t√≠tulo del mensaje
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Indica si una notificaci√≥n es desechable o no.
     *  true: indica que el push se borre despu√©s de lanzar la acci√≥n correspondiente.
     *  false: indica que el push no se borre despu√©s de lanzar la acci√≥n correspondiente.
     * @return boolean isDisposable
     */
    public boolean isDisposable() {
        return isDisposable;
    }

    /**
     * Devuelve un booleano indicando si el push silencioso o no
     *
     * @return silencioso
     */
    public boolean isSilent() {
        return this.silent;
    }

    /**
     * Establece el cjCurrentStateId del mensaje.
     * @param cjCurrentStateId
     */
    public void setCjCurrentStateId(int cjCurrentStateId) {
        this.cjCurrentStateId = cjCurrentStateId;
    }

    /**
     * Establece el journeyExecution del mensaje.
     * @param journeyExecution
     */
    public void setJourneyExecution(int journeyExecution){this.journeyExecution = journeyExecution;}

    /**
     * Devuelve el mensaje completo en formato JSON
     *
     * @return mensaje completo en formato JSON
     */
    public JSONObject toJson() {
        // Produces text the constructors can read back. appKey is written first because parsing
        // requires it.
        JSONObject json = new JSONObject();
        try {
            json.put(APP_KEY, this.appKey);
            json.put(ID, this.id);
            json.put(TITLE, this.title);
            json.put(BODY, this.body);
            json.put(ISDISPOSABLE, this.isDisposable);
            if (this.icon != null) json.put(ICON, this.icon);
            if (this.image != null) json.put(IMAGE, this.image);
            if (this.gif != null) {
                JSONArray gif = new JSONArray();
                for (int i = 0; i < this.gif.length; i++) {
                    gif.put(this.gif[i]);
                }
                json.put(GIF, gif);
            }
            // The action and each button are written as JSON text strings. The constructor passes
            // the action value on unchanged, and the buttons still arrive as a JSONArray.
            if (this.action != null) json.put(ACTION, this.action.toString());
            if (this.buttons != null) {
                JSONArray buttons = new JSONArray();
                for (PushButton btn : this.buttons) {
                    buttons.put(btn.toString());
                }
                json.put(BUTTONS, buttons);
            }

            json.put(LAYOUT, this.layout);
            if (this.data != null) json.put(DATA, this.data);
            json.put(SILENT, this.silent);
            // Written as it is held, after any decryption, and without "securedKey". Parsing this
            // output again with a context therefore stores it as is.
            json.put(SECUREDDATA, this.securedData);
            json.put(SENDING_ID, this.sendingId);
            json.put(CAMPAIGN_ID, this.campaignId);
            // Both id and pushId are written. Because parsing reads "pushId" after "id", a pushId
            // that differs from id survives the round trip.
            json.put(PUSH_ID, this.pushId);
            json.put(JOURNEY_STATE_ID, this.journeyStateId);
            json.put(CJ_CURRENT_STATE_ID, this.cjCurrentStateId);
            json.put(JOURNEY_EXECUTION, this.journeyExecution);
        }
        catch (JSONException e) {e.printStackTrace();}
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
