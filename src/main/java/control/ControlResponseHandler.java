package control;

import org.json.JSONObject;

import app.policy.ControlStageConfig;
import core.AppContext;

/**
 * Applies a control answer of the behaviour-monitoring cloud to the control-stage settings.
 */
public class ControlResponseHandler {
    private static ControlResponseHandler instance;
    private final AppContext appContext;

    private ControlResponseHandler(AppContext appContext) {
        this.appContext = appContext;
    }

    public static synchronized ControlResponseHandler getInstance(AppContext appContext) {
        if (instance == null) {
            instance = new ControlResponseHandler(appContext);
        }
        return instance;
    }

    public void handle(JSONObject response) {
        ControlStageConfig.getInstance(appContext).applyRemoteConfig(response);
    }
}
