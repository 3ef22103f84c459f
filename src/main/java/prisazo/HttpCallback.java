/*
 * Receives one request's outcome: ok gets a Response, err an exception.
 */
package prisazo;

public interface HttpCallback   {
    
    void ok(Response resp);
    
    void err(Exception err);
    
}
