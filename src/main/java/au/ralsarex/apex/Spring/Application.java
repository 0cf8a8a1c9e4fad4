package au.ralsarex.apex.Spring;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/* Start of the REST API (WebApp on the port of ServerPortConfig); the tracker still needs a display for its Robot. */
@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        new SpringApplicationBuilder(Application.class).headless(false).run(args);
    }
}
