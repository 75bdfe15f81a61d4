/*
 * Turns a zipped SWORD commentary module into plain-text entries handed one by one to a caller's
 * sink. read first unpacks every zip entry into memory under limits on entry count, names and
 * total size, then checks the module's .conf settings for license, encryption, compression,
 * versification and driver. For each testament whose three data files are present, it rebuilds the
 * full slot list from BibleCanon, requires the index to match it exactly, and walks it in order,
 * inflating a block only when the block number changes from the last one inflated. plain cleans
 * each entry's markup before it reaches the sink, and any format failure aborts the whole read.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds only static members, and read keeps its state in locals, so separate calls share nothing.
 * A testament's slot list is the module and testament introductions, then per book one book
 * introduction, one slot per chapter introduction and one per verse, so Genesis alone takes 1 + 50
 * slots plus its verses. With width 10 (zCom) a slot is a 4-byte block number, a 4-byte start and
 * a 2-byte unsigned length; zCom4 widens the length to 4 bytes, making 12. Slot 4 of the Old
 * Testament index, at byte 40 for zCom, is therefore Genesis 1:1.
 */
final class SwordCommentary {
    /**
     * Receives each entry whose cleaned text is non-empty, in index order. Verse entries arrive
     * with a BOOK.chapter.verse reference built from BibleCanon.BOOKS; introduction entries arrive
     * with an empty reference and their heading, such as "Old Testament — Introduction", on a line
     * before the text. When successive verse slots, ignoring introduction slots between them,
     * point at the same block, start and length, only the first reference receives the text.
     * Exceptions thrown here stop read and propagate out of it.
     */
    interface Sink { void add(String reference, String text) throws Exception; }
    // The commentary modules that read accepts, by their SWORD names.
    static final List<String> MODULES = Arrays.asList("MHC","Barnes","Clarke","JFB","Wesley","TSK");
    /**
     * Builds a fresh exception for every format or size failure in read, all with one user-facing
     * message, so a caller cannot tell from the message which check failed.
     */
    private static IllegalArgumentException invalid(){return new IllegalArgumentException("주석 파일의 형식이나 손상 여부를 확인해 주세요."); }
    // Strips HTML markup and decodes numeric and common named entities.
    static String plain(String input){
        // Numeric references are decoded first and reject 0, surrogates and out-of-range values;
        // digit strings too long for an int throw NumberFormatException, and only lowercase "x"
        // marks hex. &amp; is replaced last, so "&amp;lt;" ends as "&lt;" rather than "<".
        String s=input.replaceAll("(?is)<(?:script|style)\\b[^>]*>.*?</(?:script|style)>","").replaceAll("(?i)<br\\s*/?>|</(?:p|div|title|h[1-6])>","\n").replaceAll("<[^>]*>",""); Matcher m=Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(s); StringBuffer b=new StringBuffer(); while(m.find()){String v=m.group(1); int c=Integer.parseInt(v.startsWith("x")?v.substring(1):v,v.startsWith("x")?16:10); if(!Character.isValidCodePoint(c)||c==0||(c>=0xd800&&c<=0xdfff))throw new IllegalArgumentException("자료 문자 형식을 확인해 주세요."); m.appendReplacement(b,Matcher.quoteReplacement(new String(Character.toChars(c))));} m.appendTail(b); return b.toString().replace("&nbsp;"," ").replace("&quot;","\"").replace("&apos;","'").replace("&lt;","<").replace("&gt;",">").replace("&mdash;","—").replace("&ndash;","–").replace("&amp;","&").trim(); }
    // Reads a zipped SWORD zCom/zCom4 commentary module; index entries are (block, offset, length) in KJV order,
    // with introduction slots for the module, testament, each book and each chapter.
    static void read(byte[] data,String key,Sink sink)throws Exception{ if(!MODULES.contains(key))throw new IllegalArgumentException("지원하지 않는 주석입니다."); Map<String,byte[]> files=new HashMap<>(); long total=0;Set<String> names=new HashSet<>(); try(ZipInputStream z=new ZipInputStream(new ByteArrayInputStream(data))){ZipEntry e;byte[] buf=new byte[16384]; while((e=z.getNextEntry())!=null){String n=e.getName(); if(!names.add(n)||names.size()>100||n.startsWith("/")||n.contains("\\")||Arrays.asList(n.split("/")).contains(".."))throw invalid(); if(e.isDirectory())continue; ByteArrayOutputStream o=new ByteArrayOutputStream(); int r;while((r=z.read(buf))!=-1){total+=r; if(total>90_000_000L)throw invalid(); o.write(buf,0,r);} files.put(n,o.toByteArray());}} String base="mods.d/"+key.toLowerCase(Locale.ROOT); if(!files.containsKey(base+".conf"))throw invalid(); Map<String,String> m=new HashMap<>(); for(String l:new String(files.get(base+".conf"),StandardCharsets.UTF_8).split("\\r?\\n")){int i=l.indexOf('='); if(i>0)m.put(l.substring(0,i),l.substring(i+1));} if(!"Public Domain".equals(m.get("DistributionLicense"))||!m.getOrDefault("CipherKey","").isEmpty()||!"ZIP".equals(m.get("CompressType"))||!"KJV".equals(m.getOrDefault("Versification","KJV")))throw invalid(); String drv=m.get("ModDrv"); if(!Arrays.asList("zCom","zCom4").contains(drv))throw invalid(); int width=drv.equals("zCom4")?12:10; String path=m.get("DataPath").replaceFirst("^\\./",""); if(!path.startsWith("modules/comments/")||path.contains(".."))throw invalid(); String ext="BOOK".equals(m.get("BlockType"))?"b":"c"; Charset cs="UTF-8".equals(m.get("Encoding"))?StandardCharsets.UTF_8:StandardCharsets.ISO_8859_1; long actual=0; for(int part=0;part<2;part++){String prefix=path+(part==0?"ot":"nt")+"."+ext+"z"; byte[] idx=files.get(prefix+"v"); byte[] ind=files.get(prefix+"s"); byte[] text=files.get(prefix+"z"); if(idx==null&&ind==null&&text==null)continue; if(idx==null||ind==null||text==null||idx.length%width!=0||ind.length%12!=0)throw invalid(); ByteBuffer verseIndex=ByteBuffer.wrap(idx).order(ByteOrder.LITTLE_ENDIAN),blockIndex=ByteBuffer.wrap(ind).order(ByteOrder.LITTLE_ENDIAN); int last=-1; byte[] decompressed=null; String slot=""; List<String> refs=new ArrayList<>(),bodies=new ArrayList<>(); refs.add("");bodies.add(key+" — Introduction");refs.add("");bodies.add(part==0?"Old Testament — Introduction":"New Testament — Introduction"); for(int b=part==0?0:39;b<(part==0?39:66);b++){refs.add("");bodies.add(BibleCanon.BOOKS[b]+" — Introduction"); for(int c=1;c<=BibleCanon.VERSES[b].length;c++){refs.add("");bodies.add(BibleCanon.BOOKS[b]+" "+c+" — Introduction"); for(int v=1;v<=BibleCanon.VERSES[b][c-1];v++){refs.add(BibleCanon.BOOKS[b]+"."+c+"."+v);bodies.add("");}}} if((long)refs.size()*width!=idx.length)throw invalid(); for(int verse=0;verse<refs.size();verse++){ if((long)verse*width+width>idx.length)throw invalid(); int pos=verse*width, b=verseIndex.getInt(pos),start=verseIndex.getInt(pos+4),len=width==12?verseIndex.getInt(pos+8):Short.toUnsignedInt(verseIndex.getShort(pos+8)); if(len==0)continue; String id=refs.get(verse),location=b+":"+start+":"+len; if(!id.isEmpty()){if(location.equals(slot))continue;slot=location;} if(b<0||b*12L+12>ind.length||len<0)throw invalid(); if(last!=b){int off=blockIndex.getInt(b*12),size=blockIndex.getInt(b*12+4),expectedBytes=blockIndex.getInt(b*12+8); if(off<0||size<=0||(long)off+size>text.length||expectedBytes<0||expectedBytes>40_000_000)throw invalid(); ByteArrayOutputStream o=new ByteArrayOutputStream(); try(InflaterInputStream in=new InflaterInputStream(new ByteArrayInputStream(text,off,size))){byte[] chunk=new byte[16384];int r;while((r=in.read(chunk))!=-1){actual+=r;if(actual>250_000_000L||o.size()+r>expectedBytes)throw invalid();o.write(chunk,0,r);}} if(o.size()!=expectedBytes)throw invalid(); decompressed=o.toByteArray(); last=b;} if(start<0||(long)start+len>decompressed.length)throw invalid(); String body=plain(new String(decompressed,start,len,cs)); if(!body.isEmpty())sink.add(id,id.isEmpty()?bodies.get(verse)+"\n"+body:body);} } }
}
