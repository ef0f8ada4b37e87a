/*
 * Adapts the legacy okhttp3.mockwebserver API to the mockwebserver3 API in both directions.
 * Recorded requests from mockwebserver3 are turned back into legacy RecordedRequest objects.
 * Legacy MockResponse, PushPromise and Dispatcher values are translated forward. A wrapped custom
 * Dispatcher unwraps each incoming request, calls the legacy dispatch and wraps its response, so
 * both conversions run on every dispatched request.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package okhttp3.mockwebserver

import java.util.concurrent.TimeUnit.MILLISECONDS
import mockwebserver3.SocketEffect
import okhttp3.mockwebserver.SocketPolicy.*
import okio.Buffer
import okio.ByteString

/**
 * A null chunkSizes becomes an empty list, and a missing body falls back to ByteString.EMPTY. The legacy
 * sequenceNumber takes exchangeIndex, and the legacy path takes target.
 */
fun mockwebserver3.RecordedRequest.unwrap(): RecordedRequest {
  return RecordedRequest(
    requestLine = requestLine,
    headers = headers,
    chunkSizes = chunkSizes ?: emptyList(),
    bodySize = bodySize,
    body = Buffer().write(body ?: ByteString.EMPTY),
    sequenceNumber = exchangeIndex,
    failure = failure,
    method = method,
    path = target,
    handshake = handshake,
    requestUrl = url,
  )
}

/**
 * Builds a fresh mockwebserver3 response by copying each legacy field into the builder; the
 * websocket listener and body are copied only when present.
 */
fun MockResponse.wrap(): mockwebserver3.MockResponse {
  return mockwebserver3.MockResponse.Builder().apply {
    this@wrap.webSocketListener?.let {
      webSocketUpgrade(it)
    }
    this@wrap.getBody()?.let {
      body(it)
    }
    for (pushPromise in this@wrap.pushPromises) {
      addPush(pushPromise.wrap())
    }
    settings(this@wrap.settings)
    status(this@wrap.status)
    headers(this@wrap.headers)
    trailers(this@wrap.trailers)
    // Each legacy socketPolicy maps to exactly one builder effect, and KEEP_OPEN adds none. For
    // example, DISCONNECT_AFTER_REQUEST closes the socket as the response starts, while
    // SHUTDOWN_OUTPUT_AT_END shuts down only the output side once the response ends.
    when (this@wrap.socketPolicy) {
      EXPECT_CONTINUE, CONTINUE_ALWAYS -> add100Continue()
      UPGRADE_TO_SSL_AT_END -> inTunnel()
      SHUTDOWN_SERVER_AFTER_RESPONSE -> shutdownServer(true)
      KEEP_OPEN -> Unit
      DISCONNECT_AT_END -> onResponseEnd(SocketEffect.ShutdownConnection)
      DISCONNECT_AT_START -> onRequestStart(SocketEffect.CloseSocket())
      DISCONNECT_AFTER_REQUEST -> onResponseStart(SocketEffect.CloseSocket())
      DISCONNECT_DURING_REQUEST_BODY -> onRequestBody(SocketEffect.CloseSocket())
      DISCONNECT_DURING_RESPONSE_BODY -> onResponseBody(SocketEffect.CloseSocket())
      DO_NOT_READ_REQUEST_BODY -> doNotReadRequestBody()
      FAIL_HANDSHAKE -> failHandshake()
      SHUTDOWN_INPUT_AT_END -> onResponseEnd(SocketEffect.CloseSocket(false, shutdownInput = true))
      SHUTDOWN_OUTPUT_AT_END -> onResponseEnd(SocketEffect.CloseSocket(false, shutdownOutput = true))
      STALL_SOCKET_AT_START -> onRequestStart(SocketEffect.Stall)
      NO_RESPONSE -> onResponseStart(SocketEffect.Stall)
      // The stream reset carries the legacy http2ErrorCode.
      RESET_STREAM_AT_START -> onRequestStart(
        SocketEffect.CloseStream(this@wrap.http2ErrorCode)
      )
    }
    // The throttle period, body delay and headers delay are all read in milliseconds and passed
    // with that same unit, so the two sides agree on scale.
    throttleBody(
      bytesPerPeriod = this@wrap.throttleBytesPerPeriod,
      period = this@wrap.getThrottlePeriod(MILLISECONDS),
      unit = MILLISECONDS,
    )
    bodyDelay(this@wrap.getBodyDelay(MILLISECONDS), MILLISECONDS)
    headersDelay(this@wrap.getHeadersDelay(MILLISECONDS), MILLISECONDS)
  }.build()
}

/**
 * A QueueDispatcher already holds a mockwebserver3 dispatcher, which is returned as is. Any other
 * dispatcher is adapted by an anonymous object that forwards close, dispatch and peek.
 */
fun Dispatcher.wrap(): mockwebserver3.Dispatcher = when (val delegate = this) {
  is QueueDispatcher -> delegate.delegate
  else -> object : mockwebserver3.Dispatcher() {
    override fun close() {
      // Closing the adapter shuts down the legacy dispatcher.
      delegate.shutdown()
    }

    @Throws(InterruptedException::class)
    override fun dispatch(request: mockwebserver3.RecordedRequest): mockwebserver3.MockResponse {
      // The request is unwrapped to the legacy type before dispatch, and the legacy response is
      // wrapped back on return.
      return delegate.dispatch(request.unwrap()).wrap()
    }

    override fun peek(): mockwebserver3.MockResponse {
      return delegate.peek().wrap()
    }
  }
}

/**
 * The promised response is converted through MockResponse.wrap, so its own pushes, policy and
 * delays are translated too.
 */
private fun PushPromise.wrap(): mockwebserver3.PushPromise = mockwebserver3.PushPromise(
  method = method(),
  path = path(),
  headers = headers(),
  response = response().wrap(),
)
