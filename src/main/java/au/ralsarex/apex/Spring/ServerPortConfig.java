/*
 * Chooses the port the embedded web server listens on: a customizer bean tries to bind the
 * configured port with a ServerSocket. When that fails, it scans upward for the first port that
 * binds, then stores the result both in the field and on the factory.
 */
package au.ralsarex.apex.Spring;

import java.io.IOException;
import java.net.ServerSocket;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServerPortConfig {

    /**
     * Falls back to 8081 when server.port is not set.
     */
    @Value("${server.port:8081}")
    private int serverPort;

    @Bean
    public WebServerFactoryCustomizer<ConfigurableWebServerFactory> webServerFactoryCustomizer() {
        return factory -> {
            try {
                // Binding succeeds only when nothing else holds the port, and the socket is closed
                // at once so the web server can take it.
                ServerSocket serverSocket = new ServerSocket(serverPort);
                // Port is available, release it again
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // Port is not available, find the next available port
                serverPort = findNextAvailablePort(serverPort);
            }
            factory.setPort(serverPort);
            System.out.println("Server port being used: " + serverPort);
        };
    }

    /**
     * Counts up by one from startingPort itself, so with 8081 busy and 8082 free it returns 8082;
     * try-with-resources closes each probe socket before the method returns.
     */
    private int findNextAvailablePort(int startingPort) {
        int port = startingPort;
        while (true) {
            try (ServerSocket serverSocket = new ServerSocket(port)) {
                // Port is available, return it
                return port;
            } catch (IOException e) {
                // Port is not available, try the next one
                port++;

            }
        }
    }
}
