package app.chat;

import com.fensavel.gael_clientes.Coordinate;

import java.util.List;

/**
 * Plain holder with public fields and no initialisation, so name, label, the coordinates and
 * entries all start null.
 */
public class ChatMessage {
  public String name;

  public Coordinate contact;

  public Coordinate attachment;
  public List<Coordinate> entries;

  public String label;
}
