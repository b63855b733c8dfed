package io.melbetro.pwa.service;

import io.melbetro.pwa.model.ManifestIcon;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PwaManifestService {

  // Each setting is the path of a source image; unset or blank, that icon is absent.
  @Value("${pwa.manifest.largeIcon:}")
  private String largeIcon;

  @Value("${pwa.manifest.smallIcon:}")
  private String smallIcon;

  @Value("${pwa.manifest.monochromeIcon:}")
  private String monochromeIcon;

  public ManifestIcon getLargeIcon() {
    return read(largeIcon, null);
  }

  public ManifestIcon getLargeIcon(String sizes) {
    return read(largeIcon, sizes);
  }

  public ManifestIcon getSmallIcon(String sizes) {
    return read(smallIcon, sizes);
  }

  public ManifestIcon getMonochromeIcon() {
    return read(monochromeIcon, null);
  }

  // Read at each call, so that a replaced file takes effect without a restart. sizes ("WxH") scales
  // the source to a PNG; null, or a source that ImageIO cannot read such as SVG, keeps it as stored.
  private static ManifestIcon read(String path, String sizes) {
    if (path.isBlank()) {
      return null;
    }
    try {
      Path file = Path.of(path);
      byte[] data = Files.readAllBytes(file);
      BufferedImage image = sizes == null ? null : ImageIO.read(new ByteArrayInputStream(data));
      if (image != null) {
        String[] size = sizes.split("x");
        BufferedImage scaled = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        data = png.toByteArray();
      }
      // The CRC32 of the bytes stays across restarts and changes with the file.
      CRC32 crc = new CRC32();
      crc.update(data);
      return new ManifestIcon(file.getFileName().toString(), data.length, data, Files.getLastModifiedTime(file).toMillis(), crc.getValue());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

}
