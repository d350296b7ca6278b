9give=1,empty
8give=1
O21,true
;
empty:
4这里已经空了。,0,false
