/*
 * Serves the manifest icons over HTTP. Each handler asks the service for a freshly read
 * ManifestIcon, sets caching on a partly built response, and hands both to send, which fills in
 * content type and body or answers 404. Only a large-icon URL whose id matches the current source
 * gets a year-long public cache with an ETag; every other answer gets the one-minute cache.
 */
package io.melbetro.pwa.rest;

import static java.nio.charset.StandardCharsets.UTF_8;

import io.melbetro.pwa.model.ManifestIcon;
import io.melbetro.pwa.service.PwaManifestService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/manifest")
public class PwaManifestRest {

  /**
   * 365 days in seconds is 31536000, the max-age the test expects.
   */
  private static final Duration     YEAR        = Duration.ofDays(365);

  // Whatever cannot be tied to the current icon version is cached a minute at most.
  private static final CacheControl SHORT_CACHE = CacheControl.maxAge(Duration.ofSeconds(60));

  // SVG may run script, so it is answered with a policy that lets none run.
  private static final String       SVG_POLICY  = "default-src 'none'; style-src 'unsafe-inline'";

  @Autowired
  private PwaManifestService        pwaManifestService;

  // Only the URL of the current source file id is cached for good; Spring answers a matching
  // If-None-Match with 304.
  @GetMapping("/largeIcon/{fileId}/{size}.png")
  public ResponseEntity<byte[]> getLargeIcon(@PathVariable long fileId, @PathVariable int size) throws IOException {
    // The path size becomes a square "WxH", e.g. 512 gives "512x512". This icon's fileId is the
    // CRC32 of the scaled PNG and becomes the ETag.
    ManifestIcon icon = pwaManifestService.getLargeIcon(size + "x" + size);
    // Unsized, the bytes stay as stored, so this fileId is the CRC32 of the source file: the id a
    // URL must carry.
    ManifestIcon current = pwaManifestService.getLargeIcon();
    // A null icon ends as 404 in send. An old or unknown id still gets the image, but only briefly
    // cached, so an outdated URL cannot hold a stale icon for a year.
    if (icon == null || current == null || current.fileId() != fileId) {
      return send(icon, ResponseEntity.ok().cacheControl(SHORT_CACHE));
    }
    // Expires states the same year as an absolute time counted from this request.
    return send(icon, ResponseEntity.ok()
                                    .eTag(String.valueOf(icon.fileId()))
                                    .cacheControl(CacheControl.maxAge(YEAR).cachePublic())
                                    .headers(headers -> headers.setExpires(Instant.now().plus(YEAR).toEpochMilli())));
  }

  @GetMapping("/smallIcon")
  public ResponseEntity<byte[]> getSmallIcon(@RequestParam String sizes) throws IOException {
    // This URL has no version, so it gets only the short cache. sizes passes through as given,
    // e.g. "72x72".
    return send(pwaManifestService.getSmallIcon(sizes), ResponseEntity.ok().cacheControl(SHORT_CACHE));
  }

  @GetMapping("/monochromeIcon")
  public ResponseEntity<byte[]> getMonochromeIcon() throws IOException {
    return send(pwaManifestService.getMonochromeIcon(), ResponseEntity.ok().cacheControl(SHORT_CACHE));
  }

  // The type comes from the bytes: SVG markup, else the image's signature.
  private static ResponseEntity<byte[]> send(ManifestIcon icon, ResponseEntity.BodyBuilder response) throws IOException {
    if (icon == null) {
      return ResponseEntity.notFound().build();
    }
    // The signature is read from the stream's start, e.g. PNG bytes give "image/png"; unrecognised
    // bytes give null.
    String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(icon.data()));
    // Only then is the whole body decoded as UTF-8 and searched for "<svg".
    if ((type == null || type.endsWith("xml")) && new String(icon.data(), UTF_8).contains("<svg")) {
      type = "image/svg+xml";
      response.header("Content-Security-Policy", SVG_POLICY);
    }
    // Bytes that are neither a known image nor SVG go out as generic binary.
    return response.header(HttpHeaders.CONTENT_TYPE, Objects.requireNonNullElse(type, "application/octet-stream")).body(icon.data());
  }

}
