/*
 * Serves HTTP requests by running a list of command invokers and returning their joined results.
 * The health command is answered from shutdown and startup state without running any invoker. Any
 * other path builds a context from the path and the "parameters" exchange attribute, which the
 * ParameterFilter added by the server is expected to set. Each response writes, flushes and closes
 * the body, then closes the exchange.
 */
package com.navercorp.pinpoint.profiler.monitor.microservices.health;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.online.StartupContext;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MicroServiceHandler implements HttpHandler {

    private String command;

    private String name;

    /**
     * Invokers run in insertion order and duplicates are not filtered, so an invoker added twice
     * runs twice.
     */
    private List<CommandInvoker> commandInvokers = new ArrayList<>();

    public MicroServiceHandler(String command) {
        this.command = command;
    }


    /**
     * Runs every invoker with a context holding only the stored command; their results are
     * discarded.
     */
    public void exec() {
        CommandContext commandContext = new CommandContext(command);
        for (CommandInvoker commandInvoker : commandInvokers) {
            commandInvoker.invoke(commandContext);
        }
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CommandInvoker> getCommandInvokers() {
        return commandInvokers;
    }

    public void addCommandInvokers(CommandInvoker commandInvoker) {
        this.commandInvokers.add(commandInvoker);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> params = (Map<String, Object>) exchange.getAttribute("parameters");
        // The path without its leading slash is the command, so "/health" gives "health", and
        // "/a/b" keeps its inner slash as "a/b".
        String command = exchange.getRequestURI().getPath().substring(1);
        if (MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_HEALTH.equals(command)) {
            // Ready only when no shutdown has begun and startup reports readiness; if either check
            // fails the answer is a 500.
            if (!ShutDownContext.isShutDown() && StartupContext.readiness()) {
                successRes(exchange, "ok");
                return;
            } else {
                errorRes(exchange, "not ready");
                return;
            }
        }

        //context: http parameters and command name
        CommandContext commandContext = new CommandContext(command, params);

        StringBuilder stringBuilder = new StringBuilder();
        for (CommandInvoker commandInvoker : commandInvokers) {
            String result = commandInvoker.invoke(commandContext);
            // Invokers that skip their output still run; only their line is left out. Each shown
            // line is name, tab, command, tab, result, newline, so two visible invokers give two
            // lines.
            if (!commandInvoker.skipShowRes()) {
                stringBuilder.append(commandInvoker.getName()).append("\t").append(commandContext.getCommandName())
                    .append("\t").append(result).append("\n");
            }
        }

        String message = stringBuilder.toString();

        //an empty message is answered as an error
        if (message.length() != 0) {
            successRes(exchange, message);
        } else {
            errorRes(exchange, message);
        }
    }

    private void errorRes(HttpExchange exchange, String message) throws IOException {
        // The body is always this fixed text with status 500, whatever message is passed in.
        byte[] body = "did not do anything".getBytes();
        exchange.sendResponseHeaders(500, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
        out.close();
        exchange.close();
    }

    private void successRes(HttpExchange exchange, String message) throws IOException {
        byte[] body = message.getBytes();
        // The length sent is the byte count from getBytes in the platform charset, not the string
        // length, so multibyte characters are counted correctly.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
        out.close();
        exchange.close();
    }
}
