/*
 * Extracts verses from a zipped SWORD zText Bible module, accepting only the two keys checked in
 * read. read admits a small fixed set of zip entries, checks the .conf settings, then walks each
 * testament's index in BibleCanon verse order, inflating each block once while consecutive verses
 * use it. Each verse is decoded as strict UTF-8 and passed through plain, which removes OSIS
 * markup and decodes entities.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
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

final class SwordReader {
    static final class Verse { final String book; final int chapter, verse; final String text; Verse(String b,int c,int v,String t){book=b;chapter=c;verse=v;text=t;} }
    /**
     * TAG matches one bracketed span with no nested brackets; ENTITY accepts decimal, lowercase-x
     * hex and five named entities, leaving any other ampersand text as it stands.
     */
    private static final Pattern TAG=Pattern.compile("<[^<>]*>"); private static final Pattern ENTITY=Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);");
    // OSIS elements whose content is left out of the verse text.
    private static final Set<String> DROP=new HashSet<>(Arrays.asList("note","title","figure"));
    private static IllegalArgumentException invalid(){return new IllegalArgumentException("성경 모듈의 형식이나 손상 여부를 확인해 주세요.");}
    /**
     * Uses REPORT actions, so a malformed or unmappable byte sequence throws
     * CharacterCodingException instead of becoming a replacement character.
     */
    private static String utf8(byte[]b,int o,int n)throws Exception{return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b,o,n)).toString();}
    static String plain(String s){
        // The 65,535 cap matches the largest 16-bit verse length; anything starting with "<!" or
        // "<?" is refused rather than parsed.
        if(s.length()>65_535||s.contains("<!")||s.contains("<?"))throw invalid();
        Matcher m=TAG.matcher(s); StringBuilder b=new StringBuilder(); Deque<String> drop=new ArrayDeque<>(); int last=0;
        while(m.find()){
            if(drop.isEmpty())b.append(s,last,m.start());
            // The name runs from after "<" or "</" up to a space, slash or ">", so "<lb/>" gives
            // "lb" and "<note n='a'>" gives "note".
            String tag=m.group(); String name=tag.replaceFirst("^</?\\s*","").split("[\\s/>]",2)[0]; boolean close=tag.startsWith("</"),self=tag.endsWith("/>");
            if(!name.matches("[a-zA-Z][a-zA-Z0-9:._-]*"))throw invalid();
            // Dropped elements must nest: a closing tag must match the top of the stack, a
            // self-closing one changes nothing, and more than 32 open levels are refused.
            if(DROP.contains(name)){if(close){if(drop.isEmpty()||!drop.pop().equals(name))throw invalid();}else if(!self){drop.push(name);if(drop.size()>32)throw invalid();}}
            else if(drop.isEmpty()&&(name.equals("lb")||name.equals("milestone")))b.append(' ');
            last=m.end();
        }
        // A dropped element left open is an error, and any bracket left after removing tags, as in
        // "a < b", marks broken markup.
        if(!drop.isEmpty())throw invalid(); b.append(s.substring(last)); s=b.toString(); if(s.indexOf('<')>=0||s.indexOf('>')>=0)throw invalid();
        // Entities are decoded in one pass after tags are gone, so "&amp;lt;" yields "&lt;";
        // decoded brackets are never re-parsed.
        Matcher e=ENTITY.matcher(s); StringBuffer out=new StringBuffer(); while(e.find()){String x=e.group(1),r;switch(x){case "amp"->r="&";case "lt"->r="<";case "gt"->r=">";case "quot"->r="\"";case "apos"->r="'";default->{int c=Integer.parseInt(x.substring(x.startsWith("#x")?2:1),x.startsWith("#x")?16:10);if(!Character.isValidCodePoint(c)||(c>=0xd800&&c<=0xdfff)||c==0)throw invalid();r=new String(Character.toChars(c));}} e.appendReplacement(out,Matcher.quoteReplacement(r));} e.appendTail(out); return out.toString().replaceAll("\\s+"," ").trim();
    }
    // Reads a zipped SWORD zText module; each 10-byte index entry holds (block, offset, length) in KJV verse order.
    static List<Verse> read(byte[] data,String key)throws Exception{
        if(!(key.equals("NASB")||key.equals("NASB1995"))||data.length>8_000_000)throw invalid();
        String id=key.toLowerCase(Locale.ROOT), base="modules/texts/ztext/"+id+"/", conf="mods.d/"+id+".conf";
        Map<String,byte[]> files=new HashMap<>(); Set<String> names=new HashSet<>(); long read=0;
        // Each entry must be new, among at most 100 names, relative, free of backslashes and ".."
        // segments, and either the .conf or one of the six ot/nt .bzs, .bzv, .bzz files; unzipped
        // bytes are capped at 16,000,000 in total.
        try(ZipInputStream z=new ZipInputStream(new ByteArrayInputStream(data)))
        {ZipEntry e;byte[] buf=new byte[8192];while((e=z.getNextEntry())!=null){String n=e.getName();if(!names.add(n)||names.size()>100||n.startsWith("/")||n.contains("\\")||Arrays.asList(n.split("/")).contains(".."))throw invalid();if(e.isDirectory())continue;if(!n.equals(conf)&&!n.matches(Pattern.quote(base)+"(?:ot|nt)\\.bz[svz]"))throw invalid();ByteArrayOutputStream o=new ByteArrayOutputStream();int r;while((r=z.read(buf))!=-1){read+=r;if(read>16_000_000)throw invalid();o.write(buf,0,r);}files.put(n,o.toByteArray());}}
        // Seven files means the .conf plus all six data files, so both testaments are required.
        if(files.size()!=7||!files.containsKey(conf))throw invalid();
        // Keys and values are trimmed, and a later duplicate key overwrites an earlier one.
        Map<String,String> m=new HashMap<>();for(String l:utf8(files.get(conf),0,files.get(conf).length).split("\\r?\\n")){int i=l.indexOf('=');if(i>0)m.put(l.substring(0,i).trim(),l.substring(i+1).trim());}
        if(!"zText".equals(m.get("ModDrv"))||!"BOOK".equals(m.get("BlockType"))||!"ZIP".equals(m.get("CompressType"))||!"OSIS".equals(m.get("SourceType"))||!"UTF-8".equals(m.get("Encoding"))||!m.getOrDefault("CipherKey","").isEmpty()||!"KJV".equals(m.getOrDefault("Versification","KJV")))throw invalid();
        List<Verse> out=new ArrayList<>(); long total=0; for(int part=0;part<2;part++){String p=base+(part==0?"ot":"nt");byte[]verseIndex=files.get(p+".bzv"),blockIndex=files.get(p+".bzs"),compressed=files.get(p+".bzz");if(verseIndex==null||blockIndex==null||compressed==null||verseIndex.length%10!=0||blockIndex.length%12!=0)throw invalid();
            // ref starts at slot 2, the first book's introduction, past the module and testament
            // slots 0 and 1. Each ref++ before a book or chapter steps over the introduction slot
            // ref is on, so Genesis 1:1 is read at slot 4, byte 40, and afterwards ref must equal
            // the index length divided by 10.
            int ref=2,last=-1;byte[]decompressed=null;ByteBuffer verses=ByteBuffer.wrap(verseIndex).order(ByteOrder.LITTLE_ENDIAN),blocks=ByteBuffer.wrap(blockIndex).order(ByteOrder.LITTLE_ENDIAN);
            // A differing block must inflate to exactly its recorded size of at most 8,000,000
            // bytes, with all inflated output across both testaments capped at 96,000,000.
            for(int b=part==0?0:39;b<(part==0?39:66);b++){ref++;int[]cs=BibleCanon.VERSES[b];for(int c=1;c<=cs.length;c++){ref++;for(int v=1;v<=cs[c-1];v++){if(ref*10L+10>verseIndex.length)throw invalid();int block=verses.getInt(ref*10),off=verses.getInt(ref*10+4),len=Short.toUnsignedInt(verses.getShort(ref*10+8));if(len!=0){if(block<0||block*12L+12>blockIndex.length)throw invalid();if(last!=block){int o=blocks.getInt(block*12),size=blocks.getInt(block*12+4),exp=blocks.getInt(block*12+8);if(o<0||size<=0||(long)o+size>compressed.length||exp<0||exp>8_000_000)throw invalid();ByteArrayOutputStream outBlock=new ByteArrayOutputStream();try(InflaterInputStream in=new InflaterInputStream(new ByteArrayInputStream(compressed,o,size))){byte[] chunk=new byte[8192];int n;while((n=in.read(chunk))!=-1){total+=n;if(outBlock.size()+n>exp||total>96_000_000L)throw invalid();outBlock.write(chunk,0,n);} }if(outBlock.size()!=exp)throw invalid();decompressed=outBlock.toByteArray();last=block;}
                if(off<0||(long)off+len>decompressed.length)throw invalid();String text=plain(utf8(decompressed,off,len));if(!text.isEmpty())out.add(new Verse(BibleCanon.BOOKS[b],c,v,text));}ref++;
            }
        }}if(ref*10!=verseIndex.length)throw invalid();}
        // The whole module is rejected unless between 30,000 and 31,102 verses produced non-empty
        // text.
        if(out.size()<30_000||out.size()>31_102)throw invalid();return out;
    }
}
