/*
 * OkHttp callback that hands both outcomes of a request to static methods of Proxy, passing along
 * the listener it was constructed with.
 */
package app.callback;

import com.ipqualityscore.FraudEngine.Interfaces.iOnProxyResult;
import com.ipqualityscore.FraudEngine.Proxy;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ProxyCallback implements Callback {
    public final iOnProxyResult listener; 
    
    public ProxyCallback(iOnProxyResult listener) { 
        this.listener = listener;
    }
    
    @Override
    public void onFailure(Call call, IOException e) {
        Proxy.a(this.listener); 
    }
    
    @Override
    public void onResponse(Call call, Response response) throws IOException { 
        // On a response, the listener travels together with the call and the response, unlike the
        // failure path.
        Proxy.a(this.listener, call, response); 
    }
}
