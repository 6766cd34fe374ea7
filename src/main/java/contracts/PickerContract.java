package contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * The app's one picker contract, by kind: 0 create a document (input: suggested name, result: Uri),
 * 1 open one document (input: MIME types, result: Uri), 2 open a document tree (input: start Uri or
 * null, result: Uri), 3 open several documents (input: MIME types, result: List of Uri), 4 ask a
 * permission (input: permission name, result: Boolean). Each kind hands on to androidx's contract.
 */
public final class PickerContract extends ActivityResultContract<Object, Object> {
    public final int kind;
    private final ActivityResultContract contract;

    public PickerContract(int kind) {
        this.kind = kind;
        switch (kind) {
            case 0:
                this.contract = new ActivityResultContracts.CreateDocument("*/*");
                break;
            case 1:
                this.contract = new ActivityResultContracts.OpenDocument();
                break;
            case 2:
                this.contract = new ActivityResultContracts.OpenDocumentTree();
                break;
            case 3:
                this.contract = new ActivityResultContracts.OpenMultipleDocuments();
                break;
            default:
                this.contract = new ActivityResultContracts.RequestPermission();
                break;
        }
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return this.contract.createIntent(context, input);
    }

    @Override
    public SynchronousResult<Object> getSynchronousResult(Context context, Object input) {
        return this.contract.getSynchronousResult(context, input);
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        return this.contract.parseResult(resultCode, intent);
    }
}
