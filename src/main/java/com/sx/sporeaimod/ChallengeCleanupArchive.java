/*
 * Persists which units belong to a challenge session, one small file per session. store writes the
 * file atomically and then rereads it. read rejects anything malformed by returning empty. Both
 * use one layout: magic, then the session, player and mind ids, a count, the units in ascending
 * order, and a digest of the preceding bytes.
 */
package com.sx.sporeaimod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** Durable ownership archive of challenge units, checked with a SHA-256 digest. */
public final class ChallengeCleanupArchive {
  /**
   * MAX_BYTES is the largest valid file: 4+48+4+192+32 = 280 bytes, with twelve units. The
   * smallest valid file holds one unit and is 104 bytes.
   */
  private static final int MAGIC=0x53434131, MAX_BYTES=Integer.BYTES+(3*16)+Integer.BYTES+(12*16)+32;
  public record Entry(UUID sessionId,UUID playerId,UUID mindId,Set<UUID> units){
    /**
     * Units are copied into a sorted, unmodifiable set of 1 to 12 entries, which gives the
     * ascending order that store writes and read requires.
     */
    public Entry{Objects.requireNonNull(sessionId);Objects.requireNonNull(playerId);Objects.requireNonNull(mindId);if(units==null||units.isEmpty()||units.size()>12)throw new IllegalArgumentException("invalid archived unit count");units=Collections.unmodifiableSortedSet(new TreeSet<>(units));}
    /**
     * All four identifiers must match, and a null identity never owns.
     */
    public boolean owns(ChallengeUnitIdentity identity){return identity!=null&&sessionId.equals(identity.sessionId())&&playerId.equals(identity.playerId())&&mindId.equals(identity.mindId())&&units.contains(identity.unitId());}
  }
  private ChallengeCleanupArchive(){}
  /**
   * Shards files by the first two characters of the UUID string, so a session starting with 3f
   * lands in root/3f/<session>.bin.
   */
  public static Path path(Path root,UUID session){String id=session.toString();return root.toAbsolutePath().normalize().resolve(id.substring(0,2)).resolve(id+".bin");}
  private static boolean directory(Path path){return Files.isDirectory(path,LinkOption.NOFOLLOW_LINKS);}
  /**
   * Symbolic links are not followed. Reading MAX_BYTES+1 bytes exposes an oversized file. After
   * the digest matches, the stored session must equal the requested one, the body must be exactly
   * 56+16*count bytes, and the units must be strictly ascending, which also rejects duplicates.
   * Every failure, including I/O errors, returns empty.
   */
  public static Optional<Entry> read(Path root,UUID session){Path file=path(root,session);if(!directory(root)||!directory(file.getParent())||!Files.isRegularFile(file,LinkOption.NOFOLLOW_LINKS))return Optional.empty();try(InputStream input=Files.newInputStream(file,LinkOption.NOFOLLOW_LINKS)){byte[] bytes=input.readNBytes(MAX_BYTES+1);if(bytes.length<56+16+32||bytes.length>MAX_BYTES)return Optional.empty();int bodyLength=bytes.length-32;byte[] body=Arrays.copyOf(bytes,bodyLength);if(!MessageDigest.isEqual(digest(body),Arrays.copyOfRange(bytes,bodyLength,bytes.length)))return Optional.empty();DataInputStream in=new DataInputStream(new ByteArrayInputStream(body));if(in.readInt()!=MAGIC)return Optional.empty();UUID id=uuid(in),player=uuid(in),mind=uuid(in);int count=in.readInt();if(!id.equals(session)||count<1||count>12||bodyLength!=56+16*count)return Optional.empty();var units=new TreeSet<UUID>();UUID previous=null;for(int i=0;i<count;i++){UUID unit=uuid(in);if(previous!=null&&previous.compareTo(unit)>=0)return Optional.empty();units.add(unit);previous=unit;}return Optional.of(new Entry(id,player,mind,units));}catch(IOException|IllegalArgumentException failure){return Optional.empty();}}
  /**
   * An existing file is never overwritten; the result is whether it already holds an equal entry.
   * Otherwise the bytes go to a temporary file in the same directory, are forced to disk and are
   * atomically moved into place. Success means a reread yields the same entry, and the temporary
   * file is deleted if the move never happened.
   */
  public static boolean store(Path root,Entry entry){Path file=path(root,entry.sessionId());Path temporary=null;try{Files.createDirectories(root);if(!directory(root))return false;Files.createDirectories(file.getParent());if(!directory(file.getParent()))return false;if(Files.exists(file,LinkOption.NOFOLLOW_LINKS))return read(root,entry.sessionId()).equals(Optional.of(entry));var bytes=new ByteArrayOutputStream();var out=new DataOutputStream(bytes);out.writeInt(MAGIC);uuid(out,entry.sessionId());uuid(out,entry.playerId());uuid(out,entry.mindId());out.writeInt(entry.units().size());for(UUID unit:entry.units())uuid(out,unit);out.flush();byte[] body=bytes.toByteArray();bytes.write(digest(body));temporary=Files.createTempFile(file.getParent(),".pending-",".tmp");try(FileChannel channel=FileChannel.open(temporary,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS)){var buffer=ByteBuffer.wrap(bytes.toByteArray());while(buffer.hasRemaining())channel.write(buffer);channel.force(true);}Files.move(temporary,file,StandardCopyOption.ATOMIC_MOVE);temporary=null;return read(root,entry.sessionId()).equals(Optional.of(entry));}catch(IOException failure){return false;}finally{if(temporary!=null)try{Files.deleteIfExists(temporary);}catch(IOException ignored){}}}
  /**
   * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
   */
  private static byte[] digest(byte[] bytes){try{return MessageDigest.getInstance("SHA-256").digest(bytes);}catch(NoSuchAlgorithmException impossible){throw new IllegalStateException(impossible);}}
  private static UUID uuid(DataInputStream in)throws IOException{return new UUID(in.readLong(),in.readLong());}
  /**
   * Writes the high 64 bits and then the low 64 bits, the order in which uuid(DataInputStream)
   * reads them back.
   */
  private static void uuid(DataOutputStream out,UUID id)throws IOException{out.writeLong(id.getMostSignificantBits());out.writeLong(id.getLeastSignificantBits());}
}
