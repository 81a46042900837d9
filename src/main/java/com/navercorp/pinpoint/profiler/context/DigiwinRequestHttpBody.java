/*
 * Request-side record that adds a request type, NOMAL (0) or MULTPART (1), to the base fields. The
 * holder builds it from the Integer stored by logRequestType through valueToEnum, and toThrift
 * writes the type's int value onto the base thrift record.
 */
package com.navercorp.pinpoint.profiler.context;

import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.thrift.dto.TDigiwinHttpBody;

/***
 *
 *  请求业务体
 */
public class DigiwinRequestHttpBody extends DigiwinHttpBody {
    private RequestTypEnum requestTyp;

    public DigiwinRequestHttpBody(TraceId traceId, long spanId, long bodysize, String agentName, String requestPath, RequestTypEnum requestTyp) {
        super(traceId, spanId, bodysize, agentName, requestPath);
        this.requestTyp = requestTyp;
    }

    public RequestTypEnum getRequestTyp() {
        return requestTyp;
    }

    public void setRequestTyp(RequestTypEnum requestTyp) {
        this.requestTyp = requestTyp;
    }


    @Override
    public String toString() {
        return "DigiwinRequestHttpBody{" +
                "requestTyp=" + requestTyp +
                "} " + super.toString();
    }

    public enum RequestTypEnum {

        NOMAL(0),
        MULTPART(1),
        ;


        private final int value;

        RequestTypEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }


        /**
         * Accepts only 0 and 1; any other value throws IllegalArgumentException, which in the
         * holder escapes logDigiwinHttpRequestBody and close and is caught by the context's close.
         */
        public static RequestTypEnum valueToEnum(int value) {
            if (value == 0) {
                return RequestTypEnum.NOMAL;
            }

            if (value == 1) {
                return RequestTypEnum.MULTPART;
            }
            throw new IllegalArgumentException("value must in (0,1)");
        }
    }

    @Override
    public TDigiwinHttpBody toThrift() {
        // requestTyp must be non-null here, since getValue is called on it.
        return super.toThrift().setRequestType(requestTyp.getValue());
    }
}
