package app.chat;

import com.fensavel.gael_clientes.Coordinate;

import java.util.List;

/**
 * Plain holder with public fields and no initialisation, so the addresses, the coordinates and
 * points all start null.
 */
public class ChatMessage {
  public String endAddress;

  public Coordinate end;

  public Coordinate start;
  public List<Coordinate> points;

  public String startAddress;
}
