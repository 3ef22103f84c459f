/*
 * Maps one name string to another; HttpServer holds one as custFuns.
 */
package prisazo;

public interface IHttpServer   {
    
    String proxyNameGenerator(String name);
    
}
