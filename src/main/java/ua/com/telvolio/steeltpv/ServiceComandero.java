/*
 * Runs a minimal HTTP listener on port 27010 inside a JobIntentService. onHandleWork creates the
 * Comandero helper and the ServerSocket once, then accepts connections forever and hands each
 * socket to its own SocketListener thread. Each thread reads the request line, the headers and,
 * for POST, a body sized by Content-Length. parseQuery then passes the parsed request line, the
 * body and a response JSON preset to success false to Comandero.execute, and writes that JSON back
 * as an HTTP 200 reply. The Comandero instance and the server socket are fields shared by all
 * connection threads.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceComandero extends JobIntentService {

    private final static String LOG_TAG = "dLog-GCServComandero";
    private static final int PORT = 27010;
    public static final int JOB_ID = 1;
    private ServerSocket mServerSocket = null;
    private Comandero mComandero = null;

    /**
     * Every call uses the same JOB_ID, so work from SelectorActivity's resumes is queued to this
     * one service.
     */
    static public void enqueueWork(Context context, Intent work) {
        Log.d(LOG_TAG, "enqueueWork");
        enqueueWork(context, ServiceComandero.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (mComandero == null) {
            mComandero = new Comandero(ServiceComandero.this);
        }

        // Binding is retried with no delay until it succeeds, for example while another socket
        // still holds the port.
        while (mServerSocket == null) {
            try {
                mServerSocket = new ServerSocket(PORT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        startListen();
    }

    private void startListen() {
        // The loop never exits, so onHandleWork holds the job's background thread for as long as
        // the service lives, and each accept failure is only logged.
        while (true) {
            try {
                Log.d(LOG_TAG, "Accept awaiting");
                acceptSocket();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void acceptSocket() throws IOException {
        Socket socket = mServerSocket.accept();
        // A read on this socket that waits more than 10 seconds throws; the listener thread
        // catches it and closes the socket.
        socket.setSoTimeout(10000);
        new SocketListener(socket).start();
    }


    private void parseQuery(Socket socket, String header, StringBuilder headers, StringBuilder body) {
        // The whole request line, method and protocol included, is handed to Uri.parse unchanged.
        Uri uri = Uri.parse(header);

        JSONObject response = new JSONObject();
        try {
            response.put("success",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Whatever Comandero leaves in response is sent, and the reply status is always 200
        // whatever the success flag says.
        mComandero.execute(response, uri, body.toString());
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            out.write("HTTP/1.1 200 OK\r\n");
            out.write("Content-Type:application/json;charset=UTF-8\r\n");
            out.write("Content-Encoding: utf-8\r\n");
            out.write("\r\n");
            out.write(response.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    class SocketListener implements Runnable {
        private Socket socket;
        private BufferedReader mReader = null;

        public SocketListener(Socket socket) {this.socket = socket;}

        @Override
        public void run() {
            Log.d(LOG_TAG, "Start socket " + socket.hashCode());
            String line;
            try {
                mReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

                StringBuilder headers = new StringBuilder();
                String header = mReader.readLine();
                // Only a request line starting with POST gets its Content-Length read and a body
                // consumed; other methods end at the blank line.
                boolean isPOST = header != null && header.startsWith("POST");
                headers.append((header == null ? "" : header));

                int contentLength = 0;
                while ((line = mReader.readLine()) != null) {
                    if (line.equals("")) break;
                    headers.append("\n").append(line);
                    if (isPOST) {
                        final String contentHeader = "Content-Length: ";
                        // The header name must match exactly, case and single space included:
                        // "Content-Length: 42" gives 42, while a lower-case name leaves the length
                        // at 0 and no body is read.
                        if (line.startsWith(contentHeader)) {
                            contentLength = Integer.parseInt(line.substring(contentHeader.length()));
                        }
                    }
                }

                StringBuilder body = new StringBuilder();
                if (isPOST) {
                    int byteCount = 0;
                    while (byteCount < contentLength) {
                        char character = (char) mReader.read();
                        // Content-Length counts the body's UTF-8 bytes, so each character counts
                        // as many bytes as it took (a surrogate pair's two halves as 2 + 2).
                        byteCount += character < 0x80 ? 1 : character < 0x800 || Character.isSurrogate(character) ? 2 : 3;
                        body.append(character);
                    }
                }

                Log.d(LOG_TAG, "headers = " + headers.toString());
                Log.d(LOG_TAG, "body = " + body.toString());

                parseQuery(socket, header, headers, body);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closing runs after both success and caught errors, reader first and then the socket.
            if (mReader != null) {
                try {
                    mReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                socket.close();
                Log.d(LOG_TAG, "Close socket " + socket.hashCode());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }
    }
}
