/*
 * Runs one bridge method call as a job: invoke passes the method name, callback id and JSON
 * arguments to MainActivity.dispatch. If dispatch throws, invoke answers the same callback id with
 * a failure object, so the caller still gets a reply.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

import app.core.JsonUtils;
import basics.Pair;
import basics.Unit;
import functions.Action;
import runtime.Job;

public final class BridgeCall extends Job implements Action {
	public final MainActivity activity;
	public final String method;
	public final int callbackId;
	public final JSONObject args;

	public BridgeCall(final MainActivity activity, final String method, final int callbackId, final JSONObject args) {
		super(0);
		this.activity = activity;
		this.method = method;
		this.callbackId = callbackId;
		this.args = args;
	}

	@Override
	public final Object invoke() {
		final int callbackId = this.callbackId;
		final MainActivity activity = this.activity;
		try {
			// No reply is sent from this method when dispatch returns normally.
			MainActivity.dispatch(activity, method, callbackId, args);
		} catch (final Exception ex) {
			// Only the exception's simple class name is sent back, e.g. an IllegalStateException
			// gives {"ok":false,"error":"IllegalStateException"}.
			final JSONObject response = JsonUtils.jsonOf(new Pair[]{new Pair("ok", (Object) false), new Pair("error", (Object) ex.getClass().getSimpleName())});
			activity.respond(callbackId, response);
			return Unit.INSTANCE;
		}
		return Unit.INSTANCE;
	}
}
