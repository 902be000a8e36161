/*
 * Wraps a servlet request so its body can be read many times. The constructor drains the original
 * input stream into a byte array. getInputStream and getReader then serve fresh streams over that
 * copy, and getBody returns it as text in the request's encoding, defaulting to UTF-8.
 */
package cn.syvatec.gtc.starter.gscas.expression;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * 读取一次请求体，之后可重复读取
 */
public class RequestReaderHttpServletRequestWrapper extends HttpServletRequestWrapper {
    private final byte[] body;

    public RequestReaderHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Must be built before anything else reads the original stream, or the copy holds whatever
        // is left of it, possibly nothing.
        body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    public String getBody() {
        return new String(body, charset());
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream over the copy on each call, so every reader starts at byte 0.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // True once every byte has been read; an empty body is finished at once.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The data is already in memory, so reads never block.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Asynchronous reading with a listener is not offered.
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    private Charset charset() {
        // An unknown encoding name makes Charset.forName throw here.
        return getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(getCharacterEncoding());
    }
}
