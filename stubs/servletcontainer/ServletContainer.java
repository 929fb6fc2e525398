package servletcontainer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Stand-in for the servlet container (Tomcat) that hosts LogServlet: it does the container's
 * part and no more. It builds the servlet, calls init(config) with the init-params given as
 * "name=value" arguments (as a web.xml gives them), keeps it in service until Enter is pressed
 * (or the input ends), then calls destroy().
 */
public class ServletContainer
{
    /**
     * @param args the servlet class, then one "name=value" argument per init-param
     * @throws Exception if the servlet cannot be built or put in service
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.out.println("usage: ServletContainer <servlet class> [\"init-param name=value\" ...]");
            return;
        }
        final Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 1; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        final String name = args[0];
        Servlet servlet = (Servlet) Class.forName(name).getDeclaredConstructor().newInstance();
        servlet.init(new ServletConfig()
        {
            public String getServletName()
            {
                return name;
            }

            public ServletContext getServletContext()
            {
                return null;
            }

            public String getInitParameter(String key)
            {
                return params.get(key);
            }

            public Enumeration getInitParameterNames()
            {
                return Collections.enumeration(params.keySet());
            }
        });
        System.out.println(name + " is in service; press Enter to stop it.");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        servlet.destroy();
    }
}
