/*
 * Upload listener: HttpCallback's ok and err plus progress reports.
 */
package prisazo;

public interface UploadListen extends HttpCallback  {
    
    void progress(long now, long total, String speed);
    
    void ok(Response resp);
    
    void err(Exception err);
    
}
