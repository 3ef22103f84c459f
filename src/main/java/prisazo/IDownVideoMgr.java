/*
 * Listener with a no-argument onOk and an onErr that carries a message.
 */
package prisazo;

public interface IDownVideoMgr   {
    
    void onOk();
    
    void onErr(String msg);
    
}
