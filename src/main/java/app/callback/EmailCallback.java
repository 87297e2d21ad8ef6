/*
 * OkHttp callback that hands both outcomes of a request to static methods of Email, passing along
 * the listener it was constructed with.
 */
package app.callback;

import com.ipqualityscore.FraudEngine.Email;
import com.ipqualityscore.FraudEngine.Interfaces.iOnEmailResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class EmailCallback implements Callback {
    public final iOnEmailResult listener; 
    
    public EmailCallback(iOnEmailResult listener) { 
        this.listener = listener;
    }
    
    @Override
    public void onFailure(Call call, IOException e) {
        // On a transport failure the call and the IOException are dropped, so only the listener is
        // passed on.
        Email.a(this.listener); 
    }
    
    @Override
    public void onResponse(Call call, Response response) throws IOException { 
        Email.a(this.listener, call, response); 
    }
}
